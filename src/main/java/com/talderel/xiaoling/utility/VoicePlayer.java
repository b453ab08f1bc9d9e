/*
 * Plays one voice recording at a time with a MediaPlayer, taking the local file that FileTool maps
 * from the url when that file exists and the url itself otherwise. playRecord tears down any
 * current player, builds a new one, prepares it asynchronously and starts it from onPrepared; on
 * completion the player is released before OnComplete runs. release is the teardown shared by a
 * new play, completion and a failed setDataSource, and it leaves mMediaPlayer null so repeated
 * calls do nothing.
 */
package com.talderel.xiaoling.utility;

import android.content.Context;
import android.media.MediaPlayer;

import com.talderel.xiaoling.tools.FileTool;

import java.io.File;
import java.io.IOException;

/**
 * 播放语音: the local copy of an uploaded recording when there is one, else its url. A play
 * request during playback starts it again from the beginning.
 */
public class VoicePlayer {

	public interface OnComplete {
		public void onComplete();
	}

	private Context mContext;
	private OnComplete mOnComplete;
	private MediaPlayer mMediaPlayer;

	public VoicePlayer(Context context, OnComplete onComplete) {
		mContext = context;
		mOnComplete = onComplete;
	}

	public void playRecord(String url) {
		// Tearing down first keeps at most one player holding audio resources.
		release();
		String localPath = new FileTool(mContext).getRecFilePath(url);
		String source = new File(localPath).exists() ? localPath : url;
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// By the time the callback runs, mMediaPlayer is already null, so a listener that
				// calls playRecord again starts from a clean state.
				release();
				if (mOnComplete != null) {
					mOnComplete.onComplete();
				}
			}
		});
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		try {
			mMediaPlayer.setDataSource(source);
			// prepareAsync returns at once; playback begins only when onPrepared calls start.
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// A source that cannot be set leaves no player behind, and OnComplete is not called
			// for it.
			release();
		}
	}

	public void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}

package com.talderel.xiaoling.utility;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * 录音: the microphone to an AMR file at the given path.
 */
public class AudioRecorder {

	private String mPath;
	private MediaRecorder mRecorder;

	public AudioRecorder(String path) {
		mPath = path;
	}

	public void start() throws IOException {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(mPath);
		mRecorder.prepare();
		mRecorder.start();
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stop right after start has no data and throws; the file is dropped by the caller.
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
	}
}

/*
 * Hold-to-record voice panel: pressing the start icon records into a temp file through
 * AudioRecorder while a background thread adds up elapsed time; releasing stops both, and a
 * recording under one second is discarded. A kept recording can be played back with a new
 * MediaPlayer, deleted to return to the start state, or uploaded. Upload and cancel only set a
 * flag and hide the panel; onVisibilityChanged, gated by mLayouted from onLayout, then calls
 * onConfirm with the temp file path and the length text, or onCancel. recordState and recodeTime
 * are volatile because the timer thread and the UI thread share them.
 */
package com.talderel.xiaoling.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderel.xiaoling.R;
import com.talderel.xiaoling.tools.FileTool;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.utility.AudioRecorder;

import java.io.IOException;

/**
 * 录音编辑器组合控件
 */
public class RecordEditBox extends FrameLayout implements View.OnClickListener,
		View.OnTouchListener {

	/** 录音结束按钮 */
	private ImageView mIvRecordEnd;
	/** 录音中动画 */
	private ImageView mIvRecording;
	/** 录音开始按钮 */
	private ImageView mIvRecordStart;
	/** 播放按钮 */
	private ImageView mIvRecordPlay;
	/** 停止播放按钮 */
	private ImageView mIvRecordStop;
	/** 录音时长 */
	private TextView mTvRecordTime;
	/** 删除录音 */
	private Button mBtnRecordDelete;
	/** 上传按钮 */
	private Button mBtnRecordUpload;
	/** 取消录音按钮 */
	private Button mBtnRecordCancal;

	/** 录音状态：关闭状态 */
	private static final int RECORD_OFF = 0;
	/** 录音状态：打开状态 */
	private static final int RECORD_ON = 1;
	/** 录音的最小间隔，单位：毫秒 */
	private static final int MIN_RECORD_INTERVAL_MS = 2000;

	/** 录音机状态 */
	private volatile int recordState = RECORD_OFF;
	/** 录音时长 */
	private volatile float recodeTime = 0.0f;
	/** 录音时后台录音线程 */
	private Thread mRecordThread;
	/** 是否在播放录音 */
	private boolean playState = false;
	/** 语音记录播放器 */
	private MediaPlayer mMediaPlayer;
	/** 上次录音时间 */
	private long lastTime = 0L;
	/** 录音器 */
	private AudioRecorder mAudioRecorder;
	/** 上传按钮是否被点击 */
	private boolean mUploadBtnPressed;
	/** 文件操作工具 */
	private FileTool mFileTool;
	private Context mContext;
	
	private OnDeleteListener mDeleteListener;
	private OnConfirmListener mConfirmListener;
	private OnCancelListener mCancelListener;
	/** 是否调用过onLayout方法 */
	private boolean mLayouted;

	public RecordEditBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mFileTool = new FileTool(context);
		LayoutInflater
				.from(context)
				.inflate(R.layout.incl_lingedit_records_edit, this, true);
		init();
	}

	/**
	 * 初始化布局及变量
	 */
	private void init() {
		mBtnRecordCancal = (Button) findViewById(R.id.btn_record_cancel);
		mBtnRecordDelete = (Button) findViewById(R.id.btn_record_delete);
		mBtnRecordUpload = (Button) findViewById(R.id.btn_record_upload);
		mIvRecordStart = (ImageView) findViewById(R.id.iv_record_start);
		mIvRecording = (ImageView) findViewById(R.id.iv_recording);
		mIvRecordEnd = (ImageView) findViewById(R.id.iv_record_end);
		mIvRecordPlay = (ImageView) findViewById(R.id.iv_record_play);
		mIvRecordStop = (ImageView) findViewById(R.id.iv_record_stop);
		mTvRecordTime = (TextView) findViewById(R.id.tv_record_time);

		mBtnRecordCancal.setOnClickListener(this);
		mBtnRecordDelete.setOnClickListener(this);
		mBtnRecordUpload.setOnClickListener(this);
		mIvRecordStart.setOnClickListener(this);
		mIvRecording.setOnClickListener(this);
		mIvRecordEnd.setOnClickListener(this);
		mIvRecordPlay.setOnClickListener(this);
		mIvRecordStop.setOnClickListener(this);
		
		// Only the start icon gets touch handling; pressing and releasing it drives recording in
		// onTouch.
		mIvRecordStart.setOnTouchListener(this);
		
		// Starting lastTime at construction means a press within the first 2000 ms after the panel
		// is created does not record.
		lastTime = System.currentTimeMillis();
	}

	Runnable recordThread = new Runnable() {

		public void run() {
			// Reset when the thread starts, so each recording is timed from zero.
			recodeTime = 0.0f;
			while (recordState == RECORD_ON) {
				try {
					Thread.sleep(150);
					// Each pass adds 0.15 after a 150 ms sleep, so time advances in 0.15 s steps:
					// six passes give about 0.9 and seven about 1.05, the first count that reaches
					// onTouch's 1.0 threshold.
					recodeTime += 0.15;
				} catch (InterruptedException e) {
					// An interrupt from onTouch ends the sleep early; the loop then exits because
					// recordState is already RECORD_OFF.
					e.printStackTrace();
				}
			}// end of while
		}
	};

	void recordTimethread() {
		// A new thread is made for each recording, and the reference is kept so onTouch can
		// interrupt it.
		mRecordThread = new Thread(recordThread);
		mRecordThread.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Play and stop icons share one handler; playRecord uses playState to decide whether to
		// start or stop.
		case R.id.iv_record_play:
		case R.id.iv_record_stop:
			playRecord();
			break;
		case R.id.btn_record_cancel:
			cancelRecord();
			break;
		case R.id.btn_record_delete:
			deleteRecord();
			break;
		case R.id.btn_record_upload:
			uploadRecord();
			break;
		case R.id.btn_record:
			record();
			break;
		}
	}

	/**
	 * 播放语音
	 */
	private void playRecord() {
		// A new player is created for every playback and released when it ends. playState marks
		// whether one is active.
		if (!playState) {
			mMediaPlayer = new MediaPlayer();
			mIvRecordPlay.setVisibility(View.GONE);
			mIvRecordStop.setVisibility(View.VISIBLE);
			try {
				// Plays the same temp file that onTouch records into.
				mMediaPlayer.setDataSource(mFileTool.getTempRecFilePath());
				mMediaPlayer.prepare();
				// Set only after prepare succeeds, so a failure leaves it false and the check
				// below releases the player.
				playState = true;
				mMediaPlayer.start();
				// When playback ends, the completion callback releases the player and shows the
				// play icon again.
				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								if (playState) {
									releasePlayer();
								}
							}
						});
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A recording that cannot be played leaves no player and shows the play icon again.
			if (!playState) {
				releasePlayer();
			}
		} else if (mMediaPlayer.isPlaying()) {
			// Stopping during playback also releases the player, so the next click starts a new
			// one.
			mMediaPlayer.stop();
			releasePlayer();
		} else {
			releasePlayer();
		}
	}

	/**
	 * 释放播放器，恢复播放按钮
	 */
	private void releasePlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// Every path that ends playback comes through here, which keeps playState and the play and
		// stop icons in step.
		playState = false;
		mIvRecordStop.setVisibility(View.GONE);
		mIvRecordPlay.setVisibility(View.VISIBLE);
	}

	/**
	 * 上传
	 */
	private void uploadRecord() {
		// Tells onVisibilityChanged to report confirm rather than cancel; it is cleared there.
		mUploadBtnPressed = true;
		setVisibility(View.GONE);
	}

	/**
	 * 点击录音取消按钮
	 */
	private void cancelRecord() {
		setVisibility(View.GONE);
	}

	/**
	 * 删除录音，恢复录音初始界面
	 */
	private void deleteRecord() {
		// The recorded file is left in place; the next press in onTouch deletes it before
		// recording again.
		releasePlayer();
		mBtnRecordCancal.setVisibility(View.VISIBLE);
		mIvRecordStart.setVisibility(View.VISIBLE);
		mBtnRecordDelete.setVisibility(View.GONE);
		mIvRecordEnd.setVisibility(View.GONE);
		mBtnRecordUpload.setVisibility(View.GONE);
		mTvRecordTime.setVisibility(View.GONE);
		mIvRecordPlay.setVisibility(View.GONE);
		mIvRecordStop.setVisibility(View.GONE);
		playState = false;
		if (mDeleteListener != null) {
			mDeleteListener.onDelete();
		}
	}

	/**
	 * 录音界面触发
	 */
	private void record() {
		setVisibility(View.VISIBLE);
		mIvRecordStart.setVisibility(View.VISIBLE);
		mBtnRecordCancal.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN://按下，开始录音
			// A press records only if at least 2000 ms have passed since the last successful start
			// and no recording is running; for example, a press 1500 ms after the last start is
			// ignored.
			if (System.currentTimeMillis() - lastTime >= MIN_RECORD_INTERVAL_MS && recordState != RECORD_ON) {
				// 先删除文件
				mFileTool.deleteFile(mFileTool.getTempRecFilePath());
				mIvRecordStart.setVisibility(View.GONE);
				mIvRecording.setVisibility(View.VISIBLE);
				// 实例化录音器
				String filePath = mFileTool.getTempRecFilePath();
				mAudioRecorder = new AudioRecorder(filePath);
				// Set before the timer thread starts so its loop sees RECORD_ON.
				recordState = RECORD_ON;
				try {
					mAudioRecorder.start();
					recordTimethread();
					// Taken only after a successful start, so a failed start does not delay the
					// next attempt.
					lastTime = System.currentTimeMillis();
				} catch (IOException | RuntimeException e) {
					// e.g. the microphone is busy: back to the start icon, as after a too-short one.
					e.printStackTrace();
					recordState = RECORD_OFF;
					TipTools.shortToast(mContext, R.string.tip_record_voice_failure);
					mAudioRecorder.stop();
					mIvRecording.setVisibility(View.GONE);
					deleteRecord();
				}
			}
			break;
		case MotionEvent.ACTION_UP://抬起，停止录音
		case MotionEvent.ACTION_CANCEL://手势被父控件拦截，同样停止录音
			if (recordState == RECORD_ON) {
				recordState = RECORD_OFF;
				// recordState is already off here, so the timer has stopped adding; under 1.0 s
				// the recording is dropped with the failure toast and the panel goes back to the
				// start state.
				if (recodeTime < 1.0) {
					TipTools.shortToast(mContext, R.string.tip_record_voice_failure);
					mAudioRecorder.stop();
					// Wakes the timer thread from its sleep so it can see RECORD_OFF and finish.
					mRecordThread.interrupt();
					mIvRecording.setVisibility(View.GONE);
					deleteRecord();
					break;
				} else {
					mIvRecording.setVisibility(View.GONE);
					mIvRecordEnd.setVisibility(View.VISIBLE);
					mBtnRecordCancal.setVisibility(View.GONE);
					mBtnRecordDelete.setVisibility(View.VISIBLE);
					mBtnRecordUpload.setVisibility(View.VISIBLE);
					mAudioRecorder.stop();
					mRecordThread.interrupt();
					mTvRecordTime.setVisibility(View.VISIBLE);
					mIvRecordPlay.setVisibility(View.VISIBLE);
					// Shows whole seconds, truncated: 3.45 s is shown as 3''.
					mTvRecordTime.setText(getRecordLengthStr());
				}
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the view's own touch and click handling
		// still runs.
		return false;
	}
	
	public void setOnDeleteListener(OnDeleteListener deleteListener){
		mDeleteListener = deleteListener;
	}
	
	
	/**
	 * 点击录音上传按钮的监听
	 * 
	 * @param confirmListener
	 */
	public void setOnConfirmListener(OnConfirmListener confirmListener) {
		mConfirmListener = confirmListener;
	}

	/**
	 * 录音取消监听器
	 * 
	 * @param cancelListener
	 */
	public void setOnCancelListener(OnCancelListener cancelListener) {
		mCancelListener = cancelListener;
	}

	/**
	 * 重写onLayout方法记录是否调用过
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mLayouted = true;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (mLayouted && visibility == View.GONE) {
			mLayouted = false;
			if (mUploadBtnPressed) {
				mUploadBtnPressed = false;
				if (mConfirmListener != null) {
					// The path is the same temp file, and the length text is recomputed from
					// recodeTime when the panel hides.
					String recPath = mFileTool.getTempRecFilePath();
					String len = getRecordLengthStr();
					mConfirmListener.onConfirm(recPath, len);
				}
			} else {
				if (mCancelListener != null) {
					mCancelListener.onCancel();
				}
			}
		}
	}
	
	private String getRecordLengthStr(){
		// The cast truncates toward zero and two single quotes follow the number, e.g. 12.6 gives
		// 12''.
		return (int)recodeTime+"''";
	}

	/**
	 * 
	 * 录音上传编辑监听器接口
	 * 
	 */
	public interface OnConfirmListener {
		/**
		 * 点击录音上传编辑框的上传按钮
		 * 
		 * @param recordPath 录音文件路径
		 * @param length 录音时长文字
		 */
		public void onConfirm(String recordPath, String length);
	}

	/**
	 * 
	 * 录音取消监听器接口
	 * 
	 */
	public interface OnCancelListener {
		/**
		 * 录音编辑框取消
		 */
		public void onCancel();
	}
	
	/**
	 * 
	 * 录音删除监听器接口
	 * 
	 */
	public interface OnDeleteListener {
		/**
		 * 录音被删除
		 */
		public void onDelete();
	}
}

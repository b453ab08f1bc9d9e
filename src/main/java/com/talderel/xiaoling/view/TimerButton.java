/*
 * A press-to-talk button: pressing switches its text and colour and starts counting whole seconds,
 * while release or cancel restores it and reports the count to the OnTimingListener, or calls
 * onTooShort when no full second passed. The inner Timer counts by re-posting a runnable to a
 * Handler every second.
 */
package com.talderel.xiaoling.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class TimerButton extends TextView implements View.OnTouchListener
{
	private OnTimingListener	mOnTimingListener;

	private Timer				mTimer			= new Timer();	//辅助类

	private int					mColorNormal;
	private int					mColorPressed;

	public TimerButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnTouchListener(this);

		setText("按下说话");
		setGravity(Gravity.CENTER);
		mColorNormal = getResources().getColor(android.R.color.holo_orange_light);
		mColorPressed = getResources().getColor(android.R.color.holo_orange_dark);
		setBackgroundColor(mColorNormal);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning true consumes every touch, so this view also receives ACTION_UP, or ACTION_CANCEL
		// when a parent takes the gesture; either ends the press. The timing listener must be set
		// before the first press.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			setText("松开结束");
			setBackgroundColor(mColorPressed);
			mTimer.start();
			mOnTimingListener.onStart();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			setText("按下说话");
			setBackgroundColor(mColorNormal);
			// The count is whole elapsed seconds, truncated: a 2.7 second press gives 2, and a
			// press under one second gives 0, which is reported as too short.
			int time = mTimer.stop();
			if (time < 1)
			{
				mOnTimingListener.onTooShort();
			}
			else
			{
				mOnTimingListener.onStop(time);
			}
		}

		return true;
	}

	public void setOnTimingListener(OnTimingListener onTimingListener)
	{
		mOnTimingListener = onTimingListener;
	}

	public interface OnTimingListener
	{
		void onStart();

		void onStop(int time);

		void onTooShort();
	}

	private class Timer										//辅助类
	{
		/**
		 * Created with no looper argument, so it posts to the thread that builds the button,
		 * normally the UI thread.
		 */
		private Handler	mHandler		= new Handler();

		private int		mPressingTime;

		public void start()
		{
			mPressingTime = 0;
			// Removing any pending tick first keeps a second start from running two tickers at
			// once.
			mHandler.removeCallbacks(mTicker);
			mHandler.postDelayed(mTicker, 1000);
		}

		public int getTime()
		{
			return mPressingTime;
		}

		public int stop()
		{
			mHandler.removeCallbacks(mTicker);

			int totalTime = mPressingTime;
			// Reset so a later getTime reads 0 until the next tick.
			mPressingTime = 0;
			return totalTime;
		}

		// counts pressed seconds, re-posting itself every second
		private Runnable	mTicker			= new Runnable()
											{
												public void run()
												{
													mPressingTime++;
													mHandler.postDelayed(this, 1000);
												}
											};
	}
}

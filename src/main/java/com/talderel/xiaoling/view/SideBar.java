/*
 * Splits the view's height into equal bands, one for each entry of LETTERS, and draws each letter
 * centred in its band. A touch's y is turned into a band index. mChoose holds the selected band,
 * or -1 for none. onTouchEvent changes it, tells the listener and fills the text view only when
 * the band changes, and onDraw highlights it. Lifting or cancelling the touch sets it back to -1
 * and hides the text view.
 */
package com.talderel.xiaoling.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 联系人列表右侧的字母索引条（A-Z 和 #）。按住滑动时把所在字母报给监听器，并在 setTextView 给的
 * TextView 中显示它；抬起手指后隐藏。
 */
public class SideBar extends View {

	/**
	 * The array order is the top-to-bottom band order that touch indexes refer to.
	 */
	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener mListener;
	private TextView mTextDialog;
	/**
	 * -1 means no band is selected, so no letter is highlighted.
	 */
	private int mChoose = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// Example: height 540 over 27 letters gives bands of 20 px.
		float singleHeight = (float) getHeight() / LETTERS.length;
		// The text size is 80% of the smaller of band height and view width, so letters fit a
		// narrow bar as well as a short one.
		mPaint.setTextSize(Math.min(singleHeight * 0.8f, width * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
			mPaint.setFakeBoldText(i == mChoose);
			float x = (width - mPaint.measureText(LETTERS[i])) / 2;
			// Baseline is the band's bottom raised by half the spare space: band 20 and text 16
			// put the first letter's baseline at 18.
			float y = singleHeight * (i + 1) - (singleHeight - mPaint.getTextSize()) / 2;
			canvas.drawText(LETTERS[i], x, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: height 540 and y 455 give 455/540*27 = 22.75, so index 22, which is "W".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			invalidate();
			break;
		default:
			// A move within the same band is ignored, so the listener fires once per band entered;
			// indexes past the last band are dropped.
			if (index != mChoose && index >= 0 && index < LETTERS.length) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[index]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(LETTERS[index]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				invalidate();
			}
			break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}

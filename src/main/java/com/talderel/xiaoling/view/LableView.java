/*
 * Builds a horizontal bar of three equal-width buttons with ids 0, 1 and 2 that act as mutually
 * exclusive tabs, with button 0 checked at construction. onClick and checkLable both move the
 * selection the same way: uncheckButton restyles the tab in mCurrCheckedBtn, checkButton restyles
 * the new one, and then mCurrCheckedBtn is updated. Only onClick notifies the listener, so a
 * selection made through checkLable is silent. setLableEnabled changes clickability and text color
 * separately from the checked state.
 */
package com.talderel.xiaoling.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talderel.xiaoling.R;

/**
 * 标签选项卡
 */
public class LableView extends LinearLayout implements View.OnClickListener{
	
	private OnCheckedChangedLitener mChangedLitener;
	/**
	 * The one button styled as checked; set in the constructor so it is never null, and compared
	 * by id to skip re-checking the same tab.
	 */
	private Button mCurrCheckedBtn;
	private int mCheckedTextColor; // 选中时字体颜色
	private int mUncheckedTextColor; // 非选中时字体颜色
	private int mUnclickableColor; // 不可点击时字体颜色

	public LableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(HORIZONTAL);
		
		// 初始化三个标签
		Button btn0, btn1, btn2;
		btn0 = new Button(context);
		btn1 = new Button(context);
		btn2 = new Button(context);
		
		// 布局参数
		LayoutParams lyParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		// Width 0 with weight 1 gives each of the three buttons a third of the bar's width.
		addView(btn0, lyParams);
		addView(btn1, lyParams);
		addView(btn2, lyParams);
		
		// 初始化字体颜色
		mCheckedTextColor = getResources().getColor(
				android.R.color.darker_gray);
		mUncheckedTextColor = getResources().getColor(android.R.color.white);
		// Disabled tabs use the same gray as the checked tab.
		mUnclickableColor = mCheckedTextColor;
		
		// Ids 0 to 2 are the values checkButton and uncheckButton switch on, that checkLable and
		// setLableEnabled find with findViewById, and that the listener receives.
		btn0.setId(0);
		btn1.setId(1);
		btn2.setId(2);
		btn0.setText("令详情");
		btn1.setText("聊天");
		btn2.setText("地图");
		btn0.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		btn1.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		btn2.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);

		// 初始化三个标签的背景样式
		btn0.setBackgroundResource(R.drawable.btn_nav_left_checked);
		btn1.setBackgroundResource(R.drawable.btn_nav_center_normal);
		btn2.setBackgroundResource(R.drawable.btn_nav_right_normal);

		btn0.setTextColor(mCheckedTextColor);
		btn1.setTextColor(mUncheckedTextColor);
		btn2.setTextColor(mUncheckedTextColor);
		
		btn0.setOnClickListener(this);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		
		// Must agree with the checked styling given to btn0 above, or the first switch would
		// restyle the wrong button.
		mCurrCheckedBtn = btn0;
	}
	
	/**
	 * 选中改变时的监听器
	 * 
	 * @param listener
	 *            监听器
	 */
	public void setOnCheckedChangedLitener(OnCheckedChangedLitener listener) {
		this.mChangedLitener = listener;
	}

	@Override
	public void onClick(View v) {
		// 如果当前按钮不是刚按下的按钮
		if (v.getId() != mCurrCheckedBtn.getId()) {
			// Clicking the tab that is already checked does nothing and fires no callback.
			uncheckButton(mCurrCheckedBtn);
			checkButton((Button) v);
			mCurrCheckedBtn = (Button)v;
			if (mChangedLitener != null) {
				// The id passed is the tab index, 0 to 2.
				mChangedLitener.onCheckedChanged(v, v.getId());
			}
		}
	}

	/**
	 * 选中按钮
	 * 
	 * @param button
	 */
	private void checkButton(Button button) {
		button.setTextColor(mCheckedTextColor);
		// An id outside 0 to 2 still gets the checked text color but keeps its old background.
		switch (button.getId()) {
		case 0:
			button.setBackgroundResource(R.drawable.btn_nav_left_checked);
			break;
		case 1:
			button.setBackgroundResource(R.drawable.btn_nav_center_checked);
			break;
		case 2:
			button.setBackgroundResource(R.drawable.btn_nav_right_checked);
			break;
		}
	}

	private void uncheckButton(Button button) {
		button.setTextColor(mUncheckedTextColor);
		switch (button.getId()) {
		case 0:
			button.setBackgroundResource(R.drawable.btn_nav_left_normal);
			break;
		case 1:
			button.setBackgroundResource(R.drawable.btn_nav_center_normal);
			break;
		case 2:
			button.setBackgroundResource(R.drawable.btn_nav_right_normal);
			break;
		}
	}

	/**
	 * 设置标签被选中
	 * 
	 * @param index
	 *            标签的id
	 */
	public void checkLable(int index) {
		// index is expected to be one of the ids 0 to 2, so that findViewById returns one of the
		// three buttons.
		if (mCurrCheckedBtn.getId() != index) {
			uncheckButton(mCurrCheckedBtn);
			Button btnSelect = (Button) findViewById(index);
			checkButton(btnSelect);
			mCurrCheckedBtn = btnSelect;
		}
	}

	/**
	 * 改变标签的可点击性
	 * 
	 * @param index
	 *            标签id
	 * @param enable
	 *            可点击
	 */
	public void setLableEnabled(int index, boolean enable) {
		Button button = (Button) findViewById(index);
		// Acts only when the clickable state actually changes: enabling sets the unchecked white,
		// disabling sets the gray.
		if (enable && !button.isClickable()) {
			button.setClickable(true);
			button.setTextColor(mUncheckedTextColor);
		} else if (!enable && button.isClickable()) {
			button.setClickable(false);
			button.setTextColor(mUnclickableColor);
		}
	}

	/**
	 * 选中改变时的监听接口
	 */
	public interface OnCheckedChangedLitener {

		/**
		 * 当被选中的按钮发生改变
		 */
		public void onCheckedChanged(View v, int checkedID);
	}
}

/*
 * Four-tab bottom bar built as a RadioGroup of radio buttons inflated from one layout, with ids 0
 * to 3. Each button's checked-change listener recolors the previously current button, colors the
 * new one, updates mCurrRdoBtn and passes the tab id to the OnCheckedChangedListener. The
 * overridden check sets the button checked directly, so a selection made in code also goes through
 * onCheckedChanged. The constructor checks tab 3 after loading the colors; no listener can have
 * been set at that point, so that first selection is not reported.
 */
package com.talderel.xiaoling.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talderel.xiaoling.R;

/**
 * Tab页面导航栏
 */
public class TabFooter extends RadioGroup implements CompoundButton.OnCheckedChangeListener{
	private RadioButton mCurrRdoBtn;
	/** 选中文字颜色 */
	private int mCheckedTextColor;
	/** 未选中文字颜色 */
	private int mUncheckedTextColor;
	/** 选中监听器 */
	private OnCheckedChangedListener mListener;

	public TabFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater inflator = LayoutInflater.from(context);
		// Inflated without attaching, then added with the weighted params below, so each of the
		// four tabs takes a quarter of the width.
		RadioButton rdoBtn0 = (RadioButton) inflator.inflate(R.layout.custom_rdobtn, this, false);
		RadioButton rdoBtn1 = (RadioButton) inflator.inflate(R.layout.custom_rdobtn, this, false);
		RadioButton rdoBtn2 = (RadioButton) inflator.inflate(R.layout.custom_rdobtn, this, false);
		RadioButton rdoBtn3 = (RadioButton) inflator.inflate(R.layout.custom_rdobtn, this, false);
		
		LayoutParams lyParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		addView(rdoBtn0, lyParams);
		addView(rdoBtn1, lyParams);
		addView(rdoBtn2, lyParams);
		addView(rdoBtn3, lyParams);
		
		initRadioButton(rdoBtn0,"活动",R.drawable.sl_tab_events,0);
		initRadioButton(rdoBtn1,"我的令",R.drawable.sl_tab_mylings,1);
		initRadioButton(rdoBtn2,"发令",R.drawable.sl_tab_sendling,2);
		initRadioButton(rdoBtn3,"个人",R.drawable.sl_tab_personal,3);
		
		// The colors must be loaded before setChecked below, because that call triggers
		// onCheckedChanged, which applies them.
		mCheckedTextColor = getResources().getColor(R.color.text_red);
		mUncheckedTextColor = getResources().getColor(R.color.text_black);
		// mCurrRdoBtn must be set before the first check because onCheckedChanged recolors it;
		// here old and new are the same button, which ends with the checked color.
		mCurrRdoBtn = rdoBtn3;
		mCurrRdoBtn.setChecked(true);
	}

	@Override
	public void check(int id) {
		// id is the tab index, 0 to 3, assigned in initRadioButton.
		RadioButton button = (RadioButton) findViewById(id);
		button.setChecked(true);
	}
	
	private void initRadioButton(RadioButton rdoBtn, String text, int drawableID,int id){
		rdoBtn.setText(text);
		rdoBtn.setId(id);
		Drawable drawable = getResources().getDrawable(drawableID);
		// setCompoundDrawables draws with the drawable's current bounds, so they are set here to
		// its minimum size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		rdoBtn.setCompoundDrawables(null, drawable, null, null);
		rdoBtn.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking also calls this listener; only the newly checked button does the work, so
		// each switch is handled once.
		if(isChecked){
			mCurrRdoBtn.setTextColor(mUncheckedTextColor);
			buttonView.setTextColor(mCheckedTextColor);
			mCurrRdoBtn = (RadioButton) buttonView;
			if(mListener != null){
				mListener.onCheckedChanged(buttonView.getId());
			}
		}
	}
	
	public void setOnCheckedChanged(OnCheckedChangedListener listener){
		this.mListener = listener;
	}
	
	/**
	 * 选中改变时的监听器接口
	 */
	public interface OnCheckedChangedListener{
		/**
		 * 当某个Tab被选中
		 * 
		 * @param id 被选中的Tab的ID
		 */
		public void onCheckedChanged(int id);
	}
}

/*
 * Inflates a panel of five payment buttons; a click stores the matching PaymentCode type and its
 * text, then hides the panel. Hiding triggers onVisibilityChanged, which calls onConfirm if a type
 * was chosen and onCancel otherwise, so the callbacks come from the visibility change, not from
 * the click. mLayouted, set by each layout pass and cleared once a result is reported, keeps a
 * GONE change before any layout from producing a callback and keeps a single layout from reporting
 * twice.
 */
package com.talderel.xiaoling.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.talderel.xiaoling.R;
import com.talderel.xiaoling.model.PaymentCode;

/**
 * 
 * 付款方式编辑器
 * 
 */
public class PaymentEditBox extends FrameLayout implements View.OnClickListener {

	private OnConfirmListener mOnConfirmListener;
	private OnCancelListener mOnCancelListener;
	private boolean mLayouted;
	/**
	 * -1 means nothing chosen yet and leads to onCancel; the field is never reset, so after one
	 * choice every later hide reports that same choice.
	 */
	private int mPaymentType = -1;
	private String mPaymentStr;
	
	public PaymentEditBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(
				R.layout.incl_lingedit_payment_edit, this, true);
		init();
	}

	/**
	 * 初始化布局及变量
	 */
	private void init() {
		findViewById(R.id.btn_lingedit_payment_treat).setOnClickListener(this);
		findViewById(R.id.btn_lingedit_payment_AA).setOnClickListener(this);
		findViewById(R.id.btn_lingedit_payment_boy).setOnClickListener(this);
		findViewById(R.id.btn_lingedit_payment_girl).setOnClickListener(this);
		findViewById(R.id.btn_lingedit_payment_free).setOnClickListener(this);
	}

	/**
	 * 确认监听器
	 * 
	 * @param listener
	 */
	public void setOnConfirmListener(OnConfirmListener listener) {
		mOnConfirmListener = listener;
	}
	
	/**
	 * 取消监听器
	 * 
	 * @param listener
	 */
	public void setOnCancelListener(OnCancelListener listener) {
		mOnCancelListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_lingedit_payment_treat:
			mPaymentType = PaymentCode.TYPE_TREAT;
			break;
		case R.id.btn_lingedit_payment_AA:
			mPaymentType = PaymentCode.TYPE_AA;
			break;
		case R.id.btn_lingedit_payment_boy:
			mPaymentType = PaymentCode.TYPE_BOY;
			break;
		case R.id.btn_lingedit_payment_girl:
			mPaymentType = PaymentCode.TYPE_GIRL;
			break;
		case R.id.btn_lingedit_payment_free:
			mPaymentType = PaymentCode.TYPE_FREE;
			break;
		}
		// The text is looked up for the stored type, and hiding then hands both values to the
		// confirm listener through onVisibilityChanged.
		mPaymentStr = PaymentCode.getPaymentStr(getContext(),mPaymentType);
		setVisibility(View.GONE);
	}

	/**
	 * 当可见性发生变化时回调确认监听器
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// changedView can be this view or an ancestor, so hiding a parent reports too, but at most
		// once per layout pass.
		if (mLayouted && visibility == View.GONE) {
			mLayouted = false;
			if(mPaymentType != -1){
				if (mOnConfirmListener != null) {
					mOnConfirmListener.onConfirm(mPaymentType, mPaymentStr);
				}
			}else{
				if (mOnCancelListener != null) {
					mOnCancelListener.onCancel();
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Marks that the panel has been laid out, which allows the next GONE change to report.
		mLayouted = true;
	}

	/**
	 * 确认监听器
	 * 
	 */
	public interface OnConfirmListener {
		/**
		 * 确认
		 * 
		 * @param paymentType
		 *            付款类型
		 * @param paymentStr 付款方式的文字说明
		 */
		public void onConfirm(int paymentType,String paymentStr);
	}
	
	/**
	 * 取消监听器
	 * 
	 */
	public interface OnCancelListener {
		/**
		 * 取消
		 */
		public void onCancel();
	}
}

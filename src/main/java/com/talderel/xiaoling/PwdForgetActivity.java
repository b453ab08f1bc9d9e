/*
 * Resets a forgotten password with an SMS verification code. Sending a code validates the mobile
 * number and then starts a 60-second countdown shown on the send label. The countdown runs while
 * the request is in flight and is undone if the request fails. Verifying checks the number, code
 * and new password, then calls resetPassword. On success it cancels the countdown, opens
 * MyLingsActivity and finishes. One lazily created timer is shared by sending, verifying and
 * onDestroy.
 */
package com.talderel.xiaoling;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.module.AccountModule;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.view.TitleBar;

public class PwdForgetActivity extends BaseActivity implements TitleBar.OnBackBtnClickListener, View.OnClickListener{
	
	private EditText mEditMobileNum;
	private EditText mEditVeriCode;
	private EditText mEditPassword;
	private TextView mTvGetVeriCode;
	private Button mBtnVerify;
	private AccountModule mAccountModule; // 用户模块
	/**
	 * Built on first use by getCountDownTimer. It is never accessed directly, so every caller gets
	 * the same instance.
	 */
	private CountDownTimer mTimer; // 发送验证码的倒计时

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_psw_forget);
		mAccountModule = new AccountModule(this);
		initUI();
	}

	private void initUI() {
		initTitlebar();
		
		mEditMobileNum = (EditText)findViewById(R.id.edit_login_mobile_num);
		mEditVeriCode = (EditText)findViewById(R.id.edit_login_verifycode);
		mEditPassword = (EditText)findViewById(R.id.edit_login_password);
		
		mTvGetVeriCode = (TextView)findViewById(R.id.btn_login_get_verifycode);
		mBtnVerify = (Button)findViewById(R.id.btn_login_verify);
		
		mTvGetVeriCode.setOnClickListener(this);
		mBtnVerify.setOnClickListener(this);
	}

	private void initTitlebar() {
		TitleBar titlebar = (TitleBar)findViewById(R.id.titleBar1);
		titlebar.setTitle(R.string.title_activity_idverify);
		titlebar.setBackBtnClickListener(this);
	}

	@Override
	public void onBackBtnClickListener() {	
		this.finish();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_login_get_verifycode : sendVerifyCode(); break;
		case R.id.btn_login_verify : verify();break;
		}
	}

	private void verify() {
		// All three inputs are trimmed, so leading or trailing spaces never reach the checks or
		// the server.
		String mobileNum = mEditMobileNum.getText().toString().trim();
		String code = mEditVeriCode.getText().toString().trim();
		String password = mEditPassword.getText().toString().trim();
		if(!mAccountModule.checkMobileNumber(mobileNum))
			return;
		if(!mAccountModule.checkVerifyCode(code))
			return;
		if(!mAccountModule.checkPassword(password))
			return;
		
		mAccountModule.resetPassword(mobileNum, password, code, new ApiCallback(){
			public void onRestPwdComplete(boolean isSuccess, String errDescription) {
				if(isSuccess){
					// Stops the countdown so its callbacks do not touch the label after the screen
					// closes.
					getCountDownTimer().cancel(); // 取消倒计时
					PwdForgetActivity.this.startActivity(new Intent(PwdForgetActivity.this, MyLingsActivity.class));
					PwdForgetActivity.this.finish();
				}else{
					TipTools.shortToast(PwdForgetActivity.this, errDescription);
				}
			};
		});
	}

	private void sendVerifyCode() {
		String mobileNum = mEditMobileNum.getText().toString().trim();
		if(!mAccountModule.checkMobileNumber(mobileNum))
			return;
		// The label is locked and the countdown starts before the server answers. This stops a
		// second request from being sent meanwhile.
		setTvBeforeCountdownStart();
		getCountDownTimer().start();
		mAccountModule.sendVerifyCode(mobileNum, "1", new ApiCallback(){
			public void onSendVerifyCodeComplete(boolean isSuccess,
					String message) {
				if(!isSuccess){
					// On failure the label is restored and the timer cancelled, so the user can
					// request a code again at once.
					resetTvAfterCountdownFinished(); // 出错则使其恢复原样
					getCountDownTimer().cancel();
					TipTools.shortToast(PwdForgetActivity.this, message);
				}
			};
		});
	}
	
	/**
	 * 开始发送验证码时要设置的参数
	 */
	private void setTvBeforeCountdownStart() {
		mTvGetVeriCode.setClickable(false);
		// Shows 60 right away so the label reads the full count before the first tick arrives.
		mTvGetVeriCode.setText("60");
		mTvGetVeriCode.setTextColor(getResources().getColor(R.color.text_red));
		mTvGetVeriCode.setBackgroundResource(R.drawable.btn_verify_focused);
	}

	private void resetTvAfterCountdownFinished() {
		mTvGetVeriCode.setClickable(true);
		mTvGetVeriCode.setBackgroundResource(R.drawable.btn_verify_unfocused);
		mTvGetVeriCode.setTextColor(getResources().getColor(R.color.bg_white));
		mTvGetVeriCode.setText(R.string.btntxt_send_vericode);
	}
	
	/**
	 * 获取倒计时器，首次调用时创建
	 * @return
	 */
	private CountDownTimer getCountDownTimer(){
		if(mTimer == null){
			// Counts 60000 ms in 1000 ms steps. Each tick shows whole seconds left, so 59400 ms
			// remaining displays as 59.
			mTimer = new CountDownTimer(60000, 1000) {

				@Override
				public void onTick(long milliUntilFinished) {
					mTvGetVeriCode.setText(String.valueOf(milliUntilFinished / 1000));
				}

				@Override
				public void onFinish() {
					// When the countdown ends, the label becomes clickable again with its original
					// text and colors.
					resetTvAfterCountdownFinished();
				}
			};
		}
		return mTimer;
	}
	
	@Override
	protected void onDestroy() {
		// Cancels before destruction so no pending tick updates a view of a finished activity.
		// This creates the timer if it was never used.
		getCountDownTimer().cancel();
		super.onDestroy();
	}
}

/*
 * Binds a mobile number to the account in two steps: the user asks for a verification code for the
 * typed number, then submits the number and the code. Asking for a code locks the "send code" text
 * view and runs a 60-second countdown on it. A failed request or the end of the countdown undoes
 * that lock. A successful bind stops the countdown, opens MyLingsActivity, sends two follow-up
 * requests through AccountModule and closes this screen; a failed bind shows the returned error
 * text in a toast.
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
import com.talderel.xiaoling.utility.UserConfig;
import com.talderel.xiaoling.view.TitleBar;

public class BindMobileActivity extends BaseActivity implements View.OnClickListener{

	private EditText mEditMobileNum;
	private EditText mEditVeriCode;
	private TextView mTvGetVeriCode;
	private Button mBtnStartXL;
	
	/**
	 * Created lazily by getCountDownTimer and shared by sending, binding and onDestroy, so each
	 * cancel reaches the one instance that may be running.
	 */
	private CountDownTimer mTimer;
	
	private AccountModule mAccountModule;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_mobile);
		
		mAccountModule = new AccountModule(this);
		
		initUI();
	}
	
	private void initUI(){
		initTitlebar();
		
		mEditMobileNum = (EditText) findViewById(R.id.edit_bindmobile_mobileNum);
		mEditVeriCode = (EditText) findViewById(R.id.edit_bindmobile_verifycode);
		mTvGetVeriCode= (TextView) findViewById(R.id.tv_bindmobile_get_verifycode);
		mBtnStartXL = (Button) findViewById(R.id.btn_bindmobile_start_xiaoling);
		
		mTvGetVeriCode.setOnClickListener(this);
		mBtnStartXL.setOnClickListener(this);
	}

	private void initTitlebar() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.titleBar1);
		titlebar.setTitle(R.string.title_activity_bind_mobile);
		titlebar.hideBackButtonImage();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_bindmobile_get_verifycode:
			sendVerifyCode();
			break;
		case R.id.btn_bindmobile_start_xiaoling:
			startXiaoLing();
			break;
		}
	}

	/**
	 * Both inputs are trimmed and must pass AccountModule's checks. If either check returns false
	 * this method does nothing more; the bind request goes out only when both pass.
	 */
	private void startXiaoLing() {
		String mobileNum = mEditMobileNum.getText().toString().trim();
		String code = mEditVeriCode.getText().toString().trim();
		UserConfig config = UserConfig.getInstance(this);
		// Read before the asynchronous call and declared final so the success callback can pass it
		// to bindGeTuiInfo.
		final String clientid = config.getClientid();
		if(mAccountModule.checkMobileNumber(mobileNum)){
			if(mAccountModule.checkVerifyCode(code)){
				mAccountModule.bindMobileNumber(mobileNum, code, new ApiCallback() {
					@Override
					public void onBindMobileNumComplete(boolean isSuccess,
							String errDescription) {
						if(isSuccess){
							// Stops the code countdown before this screen is left.
							getCountDownTimer().cancel();
							startActivity(new Intent(BindMobileActivity.this, MyLingsActivity.class));
							// Both follow-up requests have empty callbacks, so their outcome has
							// no effect here, and finish() runs right after they are sent without
							// waiting for them.
							mAccountModule.bindGeTuiInfo("Android", clientid, new ApiCallback() {
								@Override
								public void onBindGeTuiInfoComplete(boolean isSuccess,
										String errDescription) {
								}
							});
							mAccountModule.uploadPlatformInfo(new ApiCallback() {
								@Override
								public void onUploadPlatformInfoComplete(boolean success, String errStr) {
								}
							});
							finish();
						} else {
							TipTools.shortToast(BindMobileActivity.this, errDescription);
						}
					}
				});
			}
		}
	}

	/**发送验证码*/
	private void sendVerifyCode() {
		String mobileNum = mEditMobileNum.getText().toString().trim();
		if(mAccountModule.checkMobileNumber(mobileNum)){
			// The view is locked and the countdown started before the request goes out, so another
			// tap cannot send a second code while the first is pending.
			setTvBeforeCountdownStart();
			getCountDownTimer().start();
			mAccountModule.sendVerifyCode(mobileNum, "2", new ApiCallback() {
				
				@Override
				public void onSendVerifyCodeComplete(boolean isSuccess, String message) {
					// Only failure needs handling: the view is unlocked and the countdown
					// cancelled at once. On success the countdown runs on until onFinish unlocks
					// the view.
					if(!isSuccess){
						resetTvAfterCountdownFinished();
						getCountDownTimer().cancel();
						TipTools.shortToast(BindMobileActivity.this, message);
					}
				}
			});
		}
	}
	
	private void setTvBeforeCountdownStart() {
		mTvGetVeriCode.setClickable(false);
		// Shows the full count before the timer's ticks take over the text.
		mTvGetVeriCode.setText("60");
		mTvGetVeriCode.setTextColor(getResources().getColor(R.color.text_red));
		mTvGetVeriCode.setBackgroundResource(R.drawable.btn_verify_focused);
	}

	private void resetTvAfterCountdownFinished(){
		mTvGetVeriCode.setClickable(true);
		mTvGetVeriCode.setBackgroundResource(R.drawable.btn_verify_unfocused);
		mTvGetVeriCode.setTextColor(getResources().getColor(R.color.bg_white));
		mTvGetVeriCode.setText(R.string.btntxt_send_vericode);
	}
	
	private CountDownTimer getCountDownTimer(){
		if(mTimer==null){
			// 60000 ms in total with a tick every 1000 ms; built once and reused for each later
			// countdown.
			mTimer = new CountDownTimer(60000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Integer division gives whole seconds left, e.g. 45300 ms shows "45".
					mTvGetVeriCode.setText(String.valueOf(millisUntilFinished/1000));
				}
				
				@Override
				public void onFinish() {
					resetTvAfterCountdownFinished();
				}
			};
		}
		return mTimer;
	}
	
	@Override
	protected void onDestroy() {
		// Cancelled before teardown so no tick or onFinish touches the text view afterwards.
		getCountDownTimer().cancel();
		super.onDestroy();
	}
}

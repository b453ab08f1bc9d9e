/*
 * Runs the sign-up screen, where the user enters a mobile number, a verification code and a
 * password. Asking for a code checks the number, locks the code button and starts a 60-second
 * countdown shown on it; if the request fails, the button and timer are reset. Registering checks
 * all three fields in turn and calls AccountModule. On success it stops the countdown, binds the
 * push client id, starts location through LocateService, then opens UserInfoSetActivity and closes
 * itself. The countdown timer is created once, shared by both flows and cancelled in onDestroy.
 */
package com.talderel.xiaoling;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.module.AccountModule;
import com.talderel.xiaoling.service.LocateService;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.view.TitleBar;

public class RegisterActivity extends BaseFragmentActivity implements TitleBar.OnBackBtnClickListener, View.OnClickListener,TextView.OnEditorActionListener{

	private EditText mEditMobileNum;
	private EditText mEditVeriCode;
	private EditText mEditPassword;
	private TextView mTvGetVeriCode;
	private Button mBtnRegister;
	/**
	 * Created lazily by getCountDownTimer and reused afterwards, so read it only through that
	 * method, never directly, or it may be null.
	 */
	private CountDownTimer mTimer;
	private AccountModule mAccountModule;
	/**
	 * Points at this activity so the nested callbacks, where this means the callback object, can
	 * still pass a Context.
	 */
	private Context mContext=this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mAccountModule = new AccountModule(this);
		initUI();
	}
	
	private void initUI(){
		initTitleBar();
		
		mEditMobileNum = (EditText) findViewById(R.id.edit_register_mobile_num);
		mEditVeriCode = (EditText) findViewById(R.id.edit_register_verify_code);
		mEditPassword = (EditText) findViewById(R.id.edit_register_pwd);
		
		mEditMobileNum.setOnEditorActionListener(this);
		mEditVeriCode.setOnEditorActionListener(this);
		mEditPassword.setOnEditorActionListener(this);
		
		mTvGetVeriCode = (TextView) findViewById(R.id.btn_register_get_verify_code);
		mBtnRegister = (Button) findViewById(R.id.btn_register_register);
		
		mTvGetVeriCode.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);
	}
	
	private void initTitleBar(){
		TitleBar tb = (TitleBar) findViewById(R.id.titleBar1);
		tb.setTitle(R.string.title_activity_register);
		tb.setBackBtnText(R.string.btntxt_to_login);
		tb.setBackBtnTextColor(R.color.btn_back_textcolor);
		tb.hideBackButtonImage();
		tb.setBackBtnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register_get_verify_code:
			//获取验证码
			sendVerifyCode();
			break;
			
		case R.id.btn_register_register:
			//注册
			register();
			break;

		default:
			break;
		}
	}

	/**
	 * The button is locked and the countdown started before the request returns, so the user
	 * cannot send again while it is in flight. If the number fails the check, nothing changes
	 * here.
	 */
	private void sendVerifyCode(){
		String mobileNum =mEditMobileNum.getText().toString().trim();
		boolean b = mAccountModule.checkMobileNumber(mobileNum);
		if(b){
			setTvBeforeCountdownStart();
			getCountDownTimer().start();
			mAccountModule.sendVerifyCode(mobileNum, "0", new ApiCallback() {
				
				@Override
				public void onSendVerifyCodeComplete(boolean isSuccess,String message) {
					// Only failure is handled. On success the countdown keeps running until
					// onFinish re-enables the button.
					if(!isSuccess){
						resetTvAfterCountdownFinished();
						getCountDownTimer().cancel();
						TipTools.shortToast(RegisterActivity.this, message);
					}
				}
			});
		}
	}
	
	private void setTvBeforeCountdownStart(){
		mTvGetVeriCode.setClickable(false);
		// Matches the 60-second timer so the label shows the full count before the first tick
		// arrives.
		mTvGetVeriCode.setText("60");
		mTvGetVeriCode.setTextColor(getResources().getColor(R.color.text_red));
		mTvGetVeriCode.setBackgroundResource(R.drawable.btn_verify_focused);
	}
	
	private void resetTvAfterCountdownFinished(){
		mTvGetVeriCode.setBackgroundResource(R.drawable.btn_verify_unfocused);
		mTvGetVeriCode.setTextColor(getResources().getColor(R.color.bg_white));
		mTvGetVeriCode.setText(R.string.btntxt_send_vericode);
		mTvGetVeriCode.setClickable(true);
	}
	
	private void register(){
		String mobileNum = mEditMobileNum.getText().toString().trim();
		String code = mEditVeriCode.getText().toString().trim();
		String password= mEditPassword.getText().toString().trim();

		// The checks are chained with &&, so each runs only if the one before passed. A bad number
		// means the code and password are never checked, and a&&b&&c is the same as c.
		boolean a=mAccountModule.checkMobileNumber(mobileNum);
		boolean b=a&&mAccountModule.checkVerifyCode(code);
		boolean c=b&&mAccountModule.checkPassword(password);
		
		if(a&&b&&c){
			mAccountModule.register(mobileNum, password, code, new ApiCallback() {
				
				@Override
				public void onRegisterComplete(boolean isSuccess, String description) {
					if(isSuccess){
						//关闭计时
						getCountDownTimer().cancel();
						
						// The bind result is only logged. Navigation below does not wait for it,
						// so the activity may already be finished when the callback arrives.
						String clientid = PushManager.getInstance().getClientid(mContext);
						mAccountModule.bindGeTuiInfo("Android", clientid, new ApiCallback() {
							
							@Override
							public void onBindGeTuiInfoComplete(boolean isSuccess,
									String errDescription) {
								if(isSuccess){
									Log.e("", "");
								}
							}
						});
						startLocate();
						startActivity(new Intent(RegisterActivity.this,UserInfoSetActivity.class));
						finish();
					}else{
						TipTools.shortToast(RegisterActivity.this, description);
					}
				}
			});
		}
	}
	
	/**
	 * Binds with BIND_AUTO_CREATE so the service is created if needed. Once connected, it casts
	 * the binder to LocateService.ServiceBinder, which works only for a binder from the same
	 * process. It asks the service to start locating and then unbinds at once; whether locating
	 * continues after that is up to LocateService.
	 */
	private void startLocate(){
		//启动定位
		ServiceConnection conn = new ServiceConnection() {
			@Override public void onServiceDisconnected(ComponentName name) {}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				LocateService.ServiceBinder sb = (LocateService.ServiceBinder) service;
				sb.startLocate();
				
				unbindService(this);
			}
		};
		
		Intent i = new Intent(this, LocateService.class);
		bindService(i, conn, BIND_AUTO_CREATE);
	}
	
	private CountDownTimer getCountDownTimer(){
		if(mTimer==null){
			// Runs for 60 000 ms and ticks every 1000 ms. onTick shows whole seconds rounded down,
			// so 59 400 ms left shows "59".
			mTimer = new CountDownTimer(60*1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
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
	public void onBackBtnClickListener() {
		// Opens LoginActivity explicitly and finishes, instead of relying on whatever is below
		// this screen in the back stack.
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	/**
	 * This and the two helpers below return the trimmed field text, or null when AccountModule
	 * rejects it.
	 */
	private String checkMobileNumber(){
		String mobileNum = mEditMobileNum.getText().toString().trim();
		if(!mAccountModule.checkMobileNumber(mobileNum)){
			mobileNum=null;
		}
		return mobileNum;
	}
	
	private String checkVerifyCode(){
		String verifyCode = mEditVeriCode.getText().toString().trim();
		if(!mAccountModule.checkVerifyCode(verifyCode)){
			verifyCode= null;
		}
		return verifyCode;
	}
	
	private String checkPassword(){
		String password = mEditPassword.getText().toString().trim();
		if(!mAccountModule.checkPassword(password)){
			password=null;
		}
		return password;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Next on the number or code field only runs that field's check. Returning false leaves
		// the event unconsumed, so the keyboard's default focus move still happens.
		if(actionId==EditorInfo.IME_ACTION_NEXT){
			switch (v.getId()) {
				case R.id.edit_register_mobile_num:
					checkMobileNumber();
					break;
					
				case R.id.edit_register_verify_code:
					checkVerifyCode();
					break;
			}
		}else if(actionId==EditorInfo.IME_ACTION_DONE){
			// Done from any field checks the password first. register then checks all three fields
			// again before sending.
			String pwd = checkPassword();
			if(pwd!=null){
				register();
			}
		}
		
		return false;
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so onTick and onFinish cannot touch the views after the activity is
		// destroyed.
		getCountDownTimer().cancel();
		super.onDestroy();
	}

}

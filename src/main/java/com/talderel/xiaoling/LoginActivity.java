/*
 * Signs a user in with a mobile number and password. onCreate stores the push client id in
 * UserConfig, and login later reads it back from there. Once the local checks pass, login calls
 * the account module. On success it binds the push client id, fetches user info when the account
 * type is "0", starts location tracking through a short-lived service binding, opens
 * MyLingsActivity and finishes. On failure the server's description is shown as a toast.
 */
package com.talderel.xiaoling;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.UserInfo;
import com.talderel.xiaoling.module.AccountModule;
import com.talderel.xiaoling.service.LocateService;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.utility.UserConfig;
import com.talderel.xiaoling.view.TitleBar;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * 登录页
 * 
 */
public class LoginActivity extends BaseFragmentActivity implements TitleBar.OnBackBtnClickListener,View.OnClickListener{

	/**
	 * Same object as this; used in onCreate as the Context for the push, config and account module
	 * calls.
	 */
	private Context mContext = this;
	/**
	 * Created along with the activity, so onActivityResult can always look up its single sign-on
	 * handler.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

	private AccountModule mAccountModule;
	
	private EditText mEditMobileNum;
	private EditText mEditPassword;
	private TextView mTvForgetPwd;
	private Button mBtnLogin;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	
		String clientid = PushManager.getInstance().getClientid(mContext);
		// Saved here so login can send the same client id when binding push info after a
		// successful sign-in.
		UserConfig.getInstance(mContext).putClientid(clientid);
		
		mAccountModule = new AccountModule(mContext);
		
		initUI();
	}
	
	private void initUI() {
		initTitlebar();
		
		mEditMobileNum = (EditText) findViewById(R.id.edit_login_mobileNum);
		mEditPassword = (EditText) findViewById(R.id.edit_login_password);
		
		mTvForgetPwd = (TextView) findViewById(R.id.tv_login_forgetPassword);
		mBtnLogin = (Button) findViewById(R.id.btn_login_login);
		
		mTvForgetPwd.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);
		
	}
	
	private void initTitlebar() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.titleBar1);
		titlebar.setTitle(R.string.title_activity_login);
		// The back button is relabeled and loses its image, so it acts as a link to registration.
		titlebar.setBackBtnText(R.string.btntxt_to_register);
		titlebar.setBackBtnTextColor(R.color.btn_back_textcolor);
		titlebar.setBackBtnClickListener(this);
		titlebar.hideBackButtonImage();
	}

	public void onBackBtnClickListener() {
		startActivity(new Intent(this, RegisterActivity.class));
		// Finishing means login is not left underneath RegisterActivity.
		finish();
	}


	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		
		case R.id.tv_login_forgetPassword:
			forgetPassword();
			break;
		case R.id.btn_login_login:
			login();
			break;
		}
	}

	private void forgetPassword() {
		startActivity(new Intent(this, PwdForgetActivity.class));
	}


	private void login() {
		
		String mobileNum = mEditMobileNum.getText().toString();
		String password = mEditPassword.getText().toString();
		
		final UserConfig config = UserConfig.getInstance(this);
		final String clientid = config.getClientid();
		
		//检查手机号，密码
		if (! mAccountModule.checkMobileNumber(mobileNum) || ! mAccountModule.checkPassword(password)) {
			// If either check fails, login stops before any prompt or request.
			return;
		}
		
		TipTools.showPrompt("正在登录...", LoginActivity.this);
		// The prompt shown above is dismissed at the start of the callback for both outcomes.
		mAccountModule.login(mobileNum, password, "0", new ApiCallback() {

			@Override
			public void onLoginComplete(boolean success, String description) {

				TipTools.dismissShowPrompt();

				if (success) {

					// The bind result only reaches a log call; navigation continues without
					// waiting for it.
					mAccountModule.bindGeTuiInfo("Android", clientid,new ApiCallback() {
						
						@Override
						public void onBindGeTuiInfoComplete(boolean success,String description) {
							if (success) {
								Log.e("", "");
							}
						}
					});
					
					// The user info callback is empty and is not awaited, so the activity moves on
					// right away.
					if (config.getAccountType().equals("0")) {
						
						mAccountModule.getUserInfo(new ApiCallback() {
							
							@Override
							public void onGetUserInfoComplete(boolean success,UserInfo userInfo, String description) {
							}
						});
	
					}
	
					startLocate();
					startActivity(new Intent(LoginActivity.this,MyLingsActivity.class));
					finish();
	
				} else {
					TipTools.dismissShowPrompt();
					TipTools.shortToast(LoginActivity.this, description);
				}
			}
			
			private void startLocate() {

				// Binds only to call startLocate once, then unbinds from inside
				// onServiceConnected. BIND_AUTO_CREATE creates the service if it is not already
				// running.
				ServiceConnection conn = new ServiceConnection() {
					
					@Override
					public void onServiceDisconnected(ComponentName arg0) {
					}
					
					@Override
					public void onServiceConnected(ComponentName arg0, IBinder binder) {
						
						((LocateService.ServiceBinder)binder).startLocate();
						unbindService(this);
					}
				};

				Intent locateService = new Intent(LoginActivity.this,LocateService.class);
				bindService(locateService, conn, BIND_AUTO_CREATE);
				
				
			}
		});
	}

	//友盟
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the single sign-on handler registered for this request code, if
		// there is one.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

}

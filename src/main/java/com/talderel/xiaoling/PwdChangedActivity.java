/*
 * Changes the signed-in user's password. The old password, the new password and the confirmation
 * are read from three fields. The first two must pass AccountModule.checkPassword, and the
 * confirmation must equal the new password. Only then is AccountModule.changepassword called. On
 * success a toast is shown and the screen closes. On failure the error string goes to
 * TipTools.isInvalidToken.
 */
package com.talderel.xiaoling;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.module.AccountModule;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.view.TitleBar;

public class PwdChangedActivity extends BaseActivity implements View.OnClickListener, TitleBar.OnBackBtnClickListener{

	private EditText mEditOldPwd, mEditNewPwd, mEditConfirmNewPwd;
	private AccountModule mAccountModule;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_changed);
		// Created before initUI so it is ready for any click on the OK button.
		mAccountModule = new AccountModule(this); 
		initUI();
	}

	private void initUI() {
		TitleBar titleBar1 = (TitleBar)findViewById(R.id.titleBar1);
		titleBar1.setTitle(R.string.title_activity_pwd_change);
		titleBar1.setBackBtnClickListener(this);
		
		mEditOldPwd = (EditText)findViewById(R.id.edit_change_old_pwd);
		mEditNewPwd = (EditText)findViewById(R.id.edit_change_new_pwd);
		mEditConfirmNewPwd = (EditText)findViewById(R.id.edit_change_confirm_newpwd);
		Button btnChangePwdOK = (Button)findViewById(R.id.btn_change_pwd_ok);
		btnChangePwdOK.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pwd_changed, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			// The settings item is consumed here without doing anything.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackBtnClickListener() {
		this.finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_change_pwd_ok:
			changePwd();
			break;
		}
	}

	private void changePwd() {
		
		// The old password is not trimmed, so surrounding spaces are kept when it is checked and
		// sent.
		String editCurPassword = mEditOldPwd.getText().toString();
		if(!mAccountModule.checkPassword(editCurPassword)){
			// Stops silently on a failed check, with no toast here.
			return;
		}
		
		String editNewPassword = mEditNewPwd.getText().toString();
		if(!mAccountModule.checkPassword(editNewPassword)){
			return;
		}
		
		String editConfirmNewPwd = mEditConfirmNewPwd.getText().toString();
		// A mismatch is only caught after both passwords have passed checkPassword, so format
		// problems are reported first.
		if(!editNewPassword.equals(editConfirmNewPwd)){
			TipTools.shortToast(this, R.string.tip_change_ConfirmNewPwd_wrong);
			return;
		}
		
		mAccountModule.changepassword(editCurPassword, editNewPassword, new ApiCallback(){

			@Override
			public void onChangePwdComplete(boolean isSuccess, String errStr) {
				super.onChangePwdComplete(isSuccess, errStr);
				if(isSuccess){
					TipTools.shortToast(PwdChangedActivity.this, R.string.tip_change_pwd_OK);
					// Closes the screen only after a successful change. On failure the user stays
					// to retry.
					PwdChangedActivity.this.finish();
				}else{
					TipTools.isInvalidToken(PwdChangedActivity.this, errStr);
				}
			}
		});
		
	}

}

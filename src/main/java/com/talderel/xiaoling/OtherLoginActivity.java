/*
 * Shows the activity_other_login layout when created and adds no behavior of its own.
 */
package com.talderel.xiaoling;

import android.os.Bundle;

public class OtherLoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_login);
	}

}

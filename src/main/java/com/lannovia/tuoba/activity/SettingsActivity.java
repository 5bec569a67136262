/*
 * Settings screen that shows the shared header with a title and a back button only, plus a row
 * that opens password change. Both the header back image and the back text finish the screen.
 */
package com.lannovia.tuoba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lannovia.tuoba.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置
 */
public class SettingsActivity extends BaseActivity {

	private static final String TAG = "SettingsActivity";

	private LinearLayout mLy_modify_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initViews();
	}

	private void initViews() {
		// Hides the operate button, shows the title and shows back with empty text. Passing this
		// as the listener sends header clicks to onClick below.
		initCommonHead(true, "", false, getResources().getString(R.string.lbl_settings), false, "", this);
		mLy_modify_pwd = (LinearLayout) findViewById(R.id.ly_settings_modify_pwd);
		mLy_modify_pwd.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ly_settings_modify_pwd:
			// 修改密码
			startActivity(new Intent(this, ModifyPwdActivity.class));
			break;
		// The back image and back text share one case, so either one closes the screen.
		case R.id.img_common_head_back:
		case R.id.tv_common_head_back:
			finish();
			break;
		}
	}
}

/*
 * Entry screen with login and register buttons. Each button opens its screen and finishes this
 * one, so it does not stay in the back stack.
 */
package com.lannovia.tuoba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lannovia.tuoba.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 启动页：登录或注册
 */
public class SplashActivity extends BaseActivity {

	private static final String TAG = "SplashActivity";

	private Button mBtn_login, mBtn_regist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		initViews();
	}

	private void initViews() {
		mBtn_login = (Button) findViewById(R.id.btn_splash_login);
		mBtn_login.setOnClickListener(this);
		mBtn_regist = (Button) findViewById(R.id.btn_splash_regist);
		mBtn_regist.setOnClickListener(this);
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
		case R.id.btn_splash_login:
			// 登录页返回时会重新打开启动页
			startActivity(new Intent(this, LoginActivity.class));
			// finish comes after startActivity, so pressing Back on the next screen does not
			// return here.
			finish();
			break;
		case R.id.btn_splash_regist:
			startActivity(new Intent(this, RegistActivity.class));
			finish();
			break;
		}
	}
}

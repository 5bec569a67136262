/*
 * Small menu screen with copy and delete choices. It finishes at once with result code 1 or 2,
 * which the launching screen reads in onActivityResult. Leaving any other way, such as with Back,
 * keeps the default canceled result.
 */
package com.lannovia.tuoba.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 聊天消息长按菜单：复制返回1，删除返回2（ChatFragment.onActivityResult）
 */
public class ContextMenuActivity extends BaseActivity {

	private static final String TAG = "ContextMenuActivity";
	/**
	 * These values are what the caller compares against, so changing them requires matching
	 * changes there.
	 */
	private static final int RESULT_COPY = 1;
	private static final int RESULT_DELETE = 2;

	private TextView mTv_copy, mTv_delete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_context_menu);
		initViews();
	}

	private void initViews() {
		mTv_copy = (TextView) findViewById(R.id.tv_context_menu_copy);
		mTv_copy.setOnClickListener(this);
		mTv_delete = (TextView) findViewById(R.id.tv_context_menu_delete);
		mTv_delete.setOnClickListener(this);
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
		case R.id.tv_context_menu_copy:
			// setResult must come before finish so the code is delivered to the caller.
			setResult(RESULT_COPY);
			finish();
			break;
		case R.id.tv_context_menu_delete:
			setResult(RESULT_DELETE);
			finish();
			break;
		}
	}
}

/*
 * Hosts one ChatFragment in a container and passes the launching intent's extras to it as
 * arguments. It exposes itself through a static field so another screen can reach the open chat.
 * Refresh requests and one kind of activity result are forwarded to the fragment.
 */
package com.lannovia.tuoba.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.constant.ResPonseCodeConstant;
import com.lannovia.tuoba.fragment.ChatFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 聊天页面，承载ChatFragment
 */
public class ChatActivity extends BaseActivity {

	private static final String TAG = "ChatActivity";

	// 退群时由GroupInfoActivity关闭
	public static ChatActivity activityInstance;

	private ChatFragment mChatFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// Set before the fragment is set up, and cleared in onDestroy only while it still points
		// to this instance.
		activityInstance = this;
		initViews(savedInstanceState);
	}

	private void initViews(Bundle savedInstanceState) {
		// After a restore, the FragmentManager has already re-added the old fragment; looking it
		// up keeps a second one from being added on top.
		if (savedInstanceState != null) {
			mChatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.fl_chat_container);
		}
		if (mChatFragment == null) {
			mChatFragment = new ChatFragment();
			// userId、chatType 传给ChatFragment
			mChatFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fl_chat_container, mChatFragment).commit();
		}
	}

	/**
	 * 刷新消息列表（可在任意线程调用，列表自己切到UI线程）
	 */
	public void refreshMessageList() {
		mChatFragment.refreshMessageList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the add-talk request code is forwarded; every other result stops here.
		if (requestCode == ResPonseCodeConstant.REQUEST_CODE_ADD_TALK_SUC) { // 晒成就返回
			mChatFragment.onActivityResult(requestCode, resultCode, data);
		}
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
	public void onDestroy() {
		super.onDestroy();
		// A newer ChatActivity may already have replaced the static field. Clearing it only when
		// it still points here keeps the newer one reachable.
		if (activityInstance == this) {
			activityInstance = null;
		}
	}
}

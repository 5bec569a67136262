/*
 * Main screen with three tabs. Each tab is a fragment in the same container, switched by hiding
 * and showing rather than replacing, so each keeps its state. An unread-message badge is recounted
 * on chat SDK new-message events and on every resume. A local broadcast receiver tells the mine
 * and focus lists to reload. The SDK listener and the receiver are registered in onCreate and
 * removed in onDestroy, which is why both are kept in fields.
 */
package com.lannovia.tuoba.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.constant.TuobaConstant;
import com.lannovia.tuoba.fragment.ConversationListFragment;
import com.lannovia.tuoba.fragment.FocusFragment;
import com.lannovia.tuoba.fragment.HotestVersion2Fragment;
import com.lannovia.tuoba.fragment.MineFragmentVersion2;
import com.lannovia.tuoba.fragment.NearestFragment;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

/**
 * 主界面：首页、动态、我的三个tab
 */
public class MainActivity extends BaseActivity {

	private static final String TAG = "MainActivity";
	private static final String TAG_HOME = "fgt_home";
	private static final String TAG_FOCUS = "fgt_focus";
	private static final String TAG_MINE = "fgt_mine";

	private TextView mTv_tab_home, mTv_tab_focus, mTv_tab_mine;
	private TextView mTv_unread_count;

	private ConversationListFragment mConversationListFragment;
	private FocusFragment mFocusFragment;
	private MineFragmentVersion2 mMineFragment;

	/**
	 * Kept so onDestroy can unregister the same object that was registered.
	 */
	private FlushTalksReceiver mReceiver;
	private EMEventListener mEventListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
		initFragments();
		initReceiver();
		initEventListener();
	}

	private void initViews() {
		mTv_tab_home = (TextView) findViewById(R.id.tv_main_tab_home);
		mTv_tab_home.setOnClickListener(this);
		mTv_tab_focus = (TextView) findViewById(R.id.tv_main_tab_focus);
		mTv_tab_focus.setOnClickListener(this);
		mTv_tab_mine = (TextView) findViewById(R.id.tv_main_tab_mine);
		mTv_tab_mine.setOnClickListener(this);
		mTv_unread_count = (TextView) findViewById(R.id.tv_main_unread_count);
	}

	private void initFragments() {
		// 恢复时由FragmentManager还原的fragment
		mConversationListFragment = (ConversationListFragment) getSupportFragmentManager().findFragmentByTag(TAG_HOME);
		mFocusFragment = (FocusFragment) getSupportFragmentManager().findFragmentByTag(TAG_FOCUS);
		mMineFragment = (MineFragmentVersion2) getSupportFragmentManager().findFragmentByTag(TAG_MINE);
		// All three fragments are added in one transaction, so a missing home fragment is taken to
		// mean a fresh start, not a restore.
		if (mConversationListFragment == null) {
			mConversationListFragment = new ConversationListFragment();
			mFocusFragment = new FocusFragment();
			mMineFragment = new MineFragmentVersion2();
			// All three are added and two are hidden in the same commit, so home is the only one
			// visible at first.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fl_main_content, mConversationListFragment, TAG_HOME)
					.add(R.id.fl_main_content, mFocusFragment, TAG_FOCUS)
					.add(R.id.fl_main_content, mMineFragment, TAG_MINE)
					.hide(mFocusFragment).hide(mMineFragment)
					.commit();
			setTabSelected(mTv_tab_home);
		} else {
			// The highlighted tab is recovered from hidden state. If focus is visible, focus is
			// chosen. Otherwise, a visible mine gives mine, and anything else gives home. Example:
			// focus hidden and mine shown highlights the mine tab.
			setTabSelected(mFocusFragment.isHidden() ? (mMineFragment.isHidden() ? mTv_tab_home : mTv_tab_mine)
					: mTv_tab_focus);
		}
	}

	private void initReceiver() {
		mReceiver = new FlushTalksReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				new IntentFilter(TuobaConstant.ACTION_FLUSH_TALKS));
	}

	/**
	 * 新消息到达时更新未读数（回调在后台线程）
	 */
	private void initEventListener() {
		mEventListener = new EMEventListener() {
			@Override
			public void onEvent(EMNotifierEvent event) {
				// Only EventNewMessage triggers a recount. The badge is a view, so the update runs
				// through runOnUiThread.
				if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateUnreadLabel();
						}
					});
				}
			}
		};
		EMChatManager.getInstance().registerEventListener(mEventListener);
	}

	/**
	 * 显示未读消息数
	 */
	public void updateUnreadLabel() {
		int count = EMChatManager.getInstance().getUnreadMsgsCount();
		// Zero or a negative count hides the badge; a count of 3 shows "3".
		if (count > 0) {
			mTv_unread_count.setText(String.valueOf(count));
			mTv_unread_count.setVisibility(View.VISIBLE);
		} else {
			mTv_unread_count.setVisibility(View.GONE);
		}
	}

	private void showFragment(Fragment fragment, TextView tab) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// All three are hidden and the target is shown in the same transaction. One fragment is
		// visible after the commit, whatever tab was open before, and clicking the current tab
		// simply shows it again.
		ft.hide(mConversationListFragment).hide(mFocusFragment).hide(mMineFragment);
		ft.show(fragment);
		ft.commit();
		setTabSelected(tab);
	}

	private void setTabSelected(TextView tab) {
		// Every tab is reset to the normal color first, so only the chosen one stays highlighted.
		mTv_tab_home.setTextColor(getResources().getColor(R.color.textview_normal));
		mTv_tab_focus.setTextColor(getResources().getColor(R.color.textview_normal));
		mTv_tab_mine.setTextColor(getResources().getColor(R.color.textview_normal));
		tab.setTextColor(getResources().getColor(R.color.textview_foucs));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Both crop request codes fall through to the home fragment, which handles picking and
		// cropping the home background.
		case Crop.REQUEST_PICK: // 从相册选取首页背景
		case Crop.REQUEST_CROP: // 剪切首页背景
			mConversationListFragment.onActivityResult(requestCode, resultCode, data);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recounting here makes the badge reflect changes made while this screen was not in front.
		updateUnreadLabel();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onDestroy() {
		// The listener and receiver are removed before super.onDestroy so no callback reaches a
		// destroyed screen.
		EMChatManager.getInstance().unregisterEventListener(mEventListener);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_main_tab_home:
			showFragment(mConversationListFragment, mTv_tab_home);
			break;
		case R.id.tv_main_tab_focus:
			showFragment(mFocusFragment, mTv_tab_focus);
			break;
		case R.id.tv_main_tab_mine:
			showFragment(mMineFragment, mTv_tab_mine);
			break;
		}
	}

	/**
	 * 昵称、头像修改或发表新说说后刷新各列表（未创建的fragment跳过）
	 */
	class FlushTalksReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// A fragment without a created view is skipped. The two child list fragments may also
			// be null and are checked the same way.
			if (mMineFragment.getView() != null) {
				mMineFragment.flushPhoto();
				mMineFragment.flushAddNewTalkbean();
			}
			HotestVersion2Fragment hotest = mFocusFragment.getHotestFgt();
			if (hotest != null && hotest.getView() != null) {
				hotest.filterTalks();
			}
			NearestFragment nearest = mFocusFragment.getNearestFgt();
			if (nearest != null && nearest.getView() != null) {
				nearest.flushAddNewTalkbean();
			}
		}
	}
}

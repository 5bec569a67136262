/*
 * Keeps one helper per process that holds the current user's name and, once registered, listens
 * for chat SDK command messages. Each command is passed to the main thread and routed by its
 * action string. Group creation fetches the group's info, sends a local broadcast and calls the
 * static listener. Group end broadcasts the group id, and praise passes a total to the listener.
 * The static listener is assigned from outside and may be null, so each use checks it first.
 */
package com.lannovia.tuoba;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.lannovia.tuoba.constant.TuobaConstant;
import com.lannovia.tuoba.interfaces.OnReceiveJpushListener;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.MyLog;

/**
 * 环信帮助类：保存当前用户，监听服务端发来的CMD消息(建群、群结束、被加油)并转发
 */
public class EaseMobHelper {

	private static final String TAG = "EaseMobHelper";
	// 收到加油的CMD
	private static final String ACTION_CMD_PRAISE = "action_cmd_praise";

	/**
	 * Built lazily by getInstance, which is synchronized so that two threads cannot each create a
	 * helper.
	 */
	private static EaseMobHelper instance;
	// 推送监听，首页设置
	public static OnReceiveJpushListener onReceivJpushListener;

	private String mCurrentUserName;
	/**
	 * Makes registration happen at most once per process; nothing in this class sets it back to
	 * false.
	 */
	private boolean mIsListenerRegistered = false;

	private EaseMobHelper() {
	}

	public synchronized static EaseMobHelper getInstance() {
		if (instance == null) {
			instance = new EaseMobHelper();
		}
		return instance;
	}

	public void setCurrentUserName(String userName) {
		mCurrentUserName = userName;
	}

	/**
	 * 注册环信事件监听(只注册一次)，事件在后台线程到达，转到主线程处理
	 */
	public synchronized void registerGroupAndContactListener() {
		if (mIsListenerRegistered) {
			return;
		}
		mIsListenerRegistered = true;
		EMChatManager.getInstance().registerEventListener(new EMEventListener() {
			@Override
			public void onEvent(EMNotifierEvent event) {
				// All other SDK events are ignored, and so are new non-command messages.
				if (event.getEvent() != EMNotifierEvent.Event.EventNewCMDMessage) {
					return;
				}
				final EMMessage message = (EMMessage) event.getData();
				if (message.getType() != EMMessage.Type.CMD) {
					return;
				}
				// The action is read on the SDK thread before posting, so the Runnable only
				// captures final locals.
				final String action = ((CmdMessageBody) message.getBody()).action;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onCmdMessage(action, message);
					}
				});
			}
		});
	}

	private void onCmdMessage(String action, EMMessage message) {
		MyLog.d(TAG + " " + mCurrentUserName + " receive cmd: " + action);
		TuobaApplication app = TuobaApplication.getInstance();
		// Actions are compared as constant.equals(action), so a null action matches no branch and
		// the message is dropped.
		if (TuobaConstant.ACTION_CMD_CREATE_GROUP.equals(action)) {
			// 建群：群信息写入本地库，通知首页刷新
			HttpUtils.getGroupInfoByGroupId(message.getStringAttribute("group_id", ""), app);
			LocalBroadcastManager.getInstance(app).sendBroadcast(
					new Intent(TuobaConstant.ACTION_CMD_CREATE_GROUP));
			if (onReceivJpushListener != null) {
				onReceivJpushListener.onReceiveJpushGroupCreate();
			}
		} else if (TuobaConstant.ACTION_GROUP_END.equals(action)) {
			Intent intent = new Intent(TuobaConstant.ACTION_GROUP_END);
			intent.putExtra("groupId", message.getStringAttribute("groupId", ""));
			LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		} else if (ACTION_CMD_PRAISE.equals(action)) {
			if (onReceivJpushListener != null) {
				// A message without a total attribute passes 0; the first argument, 1, is passed
				// unchanged.
				onReceivJpushListener.onReceiveJpush(1,
						Integer.valueOf(message.getStringAttribute("total", "0")));
			}
		}
	}
}

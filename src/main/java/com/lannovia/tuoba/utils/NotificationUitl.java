/*
 * Builds and posts status-bar notifications. A caller creates it with a context, sets the talk
 * bean or group id that the target activity needs, then calls sendNotification. The extra attached
 * depends on which activity class is passed, and noticeId serves as both the notification id and
 * the PendingIntent request code. clearAll removes all of the app's posted notifications.
 */
package com.lannovia.tuoba.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.bean.TalkBean;

public class NotificationUitl {
	// 通知消息
	private NotificationManager mNotificationManger = null;
	private Context context;
	private TalkBean mTalkBean;
	private String mGroupId;

	public NotificationUitl(Context context) {
		this.context = context;
		mNotificationManger = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void setTalkBean(TalkBean bean) {
		mTalkBean = bean;
	}

	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}

	/**
	 * 发送通知消息
	 */

	public void sendNotification(int noticeId, String title, String msg,
			Class<?> toActivity, boolean isSound, boolean isVibrate,
			boolean isLight, boolean isClearAfterClick) {
		if (context != null) {

			Intent notifyIntent = null;
			PendingIntent pendingIntent = null;
			// Only two targets get a content intent, chosen by a substring of the class's simple
			// name. Any other class, or null, leaves pendingIntent null, so the notification is
			// posted with no tap action.
			if (null != toActivity
					&& toActivity.getSimpleName().contains(
							"UserPersonalActivityVersion2")) {
				notifyIntent = new Intent(context, toActivity);
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notifyIntent
						.putExtra("TalkBean", mTalkBean);
				// Keyed by noticeId, so each notification keeps its own extras.
				pendingIntent = PendingIntent.getActivity(context, noticeId, notifyIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			} else if (null != toActivity
					&& toActivity.getSimpleName().contains(
							"AddTalkActivityVersion3")) {
				notifyIntent = new Intent(context, toActivity);
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notifyIntent
						.putExtra("groupId", mGroupId);
				// FLAG_UPDATE_CURRENT reuses an existing pending intent with this code but
				// replaces its extras with the current groupId.
				pendingIntent = PendingIntent.getActivity(context, noticeId, notifyIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
			Notification myNoti = new Notification();
			myNoti.icon = R.drawable.ic_launcher;
			myNoti.tickerText = msg;
			if (isSound) {
				myNoti.defaults |= Notification.DEFAULT_SOUND;
			}
			if (isVibrate) {
				myNoti.defaults |= Notification.DEFAULT_VIBRATE;
			}
			if (isLight) {
				// Green LED in ARGB form, blinking on for 300 ms and off for 1000 ms.
				myNoti.ledARGB = 0xff00ff00;
				myNoti.ledOnMS = 300;
				myNoti.ledOffMS = 1000;
				myNoti.flags |= Notification.FLAG_SHOW_LIGHTS;

			}
			// Auto-cancel removes the notification when tapped. Otherwise FLAG_NO_CLEAR keeps it
			// through a clear-all by the user.
			if (isClearAfterClick) {
				myNoti.flags |= Notification.FLAG_AUTO_CANCEL;
			} else {
				myNoti.flags |= Notification.FLAG_NO_CLEAR;
			}

			myNoti.setLatestEventInfo(context, title, msg, pendingIntent);
			// Posting again with the same noticeId replaces the shown notification rather than
			// adding another.
			mNotificationManger.notify(noticeId, myNoti);
		}
	}

	public void clearAll() {
		if (mNotificationManger != null) {
			mNotificationManger.cancelAll();
		}
	}
}

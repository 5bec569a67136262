/*
 * Turns the alarm broadcast into a notification. It reads the groupId extra, loads that group from
 * the DAO, and posts a reminder that opens AddTalkActivityVersion3 with the same group id.
 */
package com.lannovia.tuoba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.activity.AddTalkActivityVersion3;
import com.lannovia.tuoba.bean.GroupBean;
import com.lannovia.tuoba.utils.NotificationUitl;

public class ShowTalkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String groupId = intent
				.getStringExtra("groupId");
		GroupBean bean = TuobaApplication.getInstance().getMyDao()
				.getGroupInfoById(groupId);
		NotificationUitl mNotification = new NotificationUitl(context);
		mNotification.setGroupId(groupId);
		// The group category is also the notification id, so a later reminder for the same
		// category replaces this one. The flags ask for vibration and auto-cancel on tap, with no
		// sound and no light.
		mNotification.sendNotification(Integer.valueOf(bean.getGroupCategory()),
				"拖吧提醒你晒成就", bean.getNick() + "小组晒成就的时间到了", AddTalkActivityVersion3.class,
				false, true, false, true);
	}
}

/*
 * Registers the daily reminder alarm again for each stored group when a broadcast arrives. It
 * reads every group from the app's DAO and passes each group's hour, minute, group id and category
 * to AlarmUtils.setAlarmNotify.
 */
package com.lannovia.tuoba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.bean.GroupBean;
import com.lannovia.tuoba.utils.AlarmUtils;

import java.util.ArrayList;

public class BootFinishReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ArrayList<GroupBean> list = TuobaApplication.getInstance().getMyDao()
				.getAllGroup();
		for (int i = 0, size = list.size(); i < size; i++) {
			GroupBean bean = list.get(i);
			// Skips groups with no reminder hour, and groups whose end date has passed. The end
			// date is read as epoch milliseconds and compared with the current time.
			if (!TextUtils.isEmpty(bean.getNotifyHour())&&System.currentTimeMillis()<=Long.valueOf(bean
					.getEndDate())) {
				AlarmUtils.setAlarmNotify(context,
						Integer.valueOf(bean.getNotifyHour()),
						Integer.valueOf(bean.getNotifyMinute()),
						bean.getEase_mob_groupId(), bean.getGroupCategory());
			}
		}
	}
}

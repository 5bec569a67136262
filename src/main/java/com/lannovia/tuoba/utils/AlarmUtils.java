/*
 * Schedules and cancels a daily wake-up alarm that broadcasts action_show_talk with a group id.
 * Both methods use the group category, parsed as an int, as the PendingIntent request code, so the
 * category identifies an alarm. Setting an alarm replaces an earlier one for that category, and
 * closeAlarmNotify cancels it by matching the same action and code. The AlarmManager is fetched on
 * first use into a shared static field.
 */
package com.lannovia.tuoba.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Locale;

public class AlarmUtils {
	public static AlarmManager mAlarmManager;

	/**
	 * 设置闹钟
	 * 
	 * @param context
	 * @param hour
	 * @param minute
	 * @param groupId
	 * @param groupCategory
	 */
	public static void setAlarmNotify(Context context, int hour, int minute,
			String groupId, String groupCategory) {
		// Today at that time, or tomorrow if it has already passed; then every day.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Example: at 21:00 a reminder set for 20:30 has already passed, so the first trigger
		// moves to 20:30 the next day. A time exactly equal to now also rolls over.
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		Intent intent = new Intent();
		intent.setAction("action_show_talk");
		intent.putExtra("groupId", groupId);
		// FLAG_CANCEL_CURRENT drops any pending intent with the same action and request code
		// before creating this one, so the new groupId extra is the one delivered.
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(context,
				Integer.valueOf(groupCategory), intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
		}
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mPendingIntent);
	}

	/**
	 * 关闭闹钟
	 * 
	 * @param context
	 * @param groupCategory
	 */
	public static void closeAlarmNotify(Context context, String groupCategory) {
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
		}
		Intent intent = new Intent();
		intent.setAction("action_show_talk");
		// Extras play no part in intent matching, so this intent without a groupId still matches
		// the alarm that was scheduled for this category.
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(context,
				Integer.valueOf(groupCategory), intent,PendingIntent.FLAG_CANCEL_CURRENT);
		mAlarmManager.cancel(mPendingIntent);
	}
}

package com.lannovia.tuoba.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.easemob.easeui.widget.EaseConversationList;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.activity.AddTalkActivityVersion3;
import com.lannovia.tuoba.activity.ChatActivity;
import com.lannovia.tuoba.activity.GroupInfoActivity;
import com.lannovia.tuoba.activity.MainActivity;
import com.lannovia.tuoba.bean.GroupBean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

public class ReminderTest extends TuobaTestBase {

	private static final long DAY = 24 * 3600_000L;
	private String easemobId;

	@Test
	public void theChosenTimeSetsAnAlarmWhoseNotificationOpensAddTalkAndABootSetsItAgain() throws Exception {
		GroupInfoActivity info = openGroupInfo();
		chooseTime(info, 21, 30, R.id.tv_ok_select_time);
		assertEquals("每天21点30分", text(info, R.id.tv_group_activity_notify_time));
		GroupBean group = TuobaApplication.getInstance().getMyDao().getGroupInfoById(easemobId);
		assertEquals("21", group.getNotifyHour());
		assertEquals("30", group.getNotifyMinute());
		ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(today(21, 30), alarm.triggerAtTime);

		alarm.operation.send(); // the alarm goes off
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf((NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE))
				.getNotification(201);
		assertEquals("拖吧提醒你晒成就", shadowOf(n).getContentTitle().toString());
		assertEquals("睡觉小组晒成就的时间到了", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AddTalkActivityVersion3.class.getName(), open.getComponent().getClassName());
		assertEquals(easemobId, open.getStringExtra("groupId"));

		alarms().cancel(alarm.operation); // a reboot drops every alarm
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(today(21, 30), shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void turningTheReminderOffCancelsTheAlarm() throws Exception {
		GroupInfoActivity info = openGroupInfo();
		chooseTime(info, 7, 5, R.id.tv_ok_select_time);
		chooseTime(info, 7, 5, R.id.tv_cancel_select_time);
		assertEquals("未设置提醒", text(info, R.id.tv_group_activity_notify_time));
		assertEquals("", TuobaApplication.getInstance().getMyDao().getGroupInfoById(easemobId).getNotifyHour());
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
	}

	@Test
	public void aBootSetsAlarmsOnlyForRunningGroupsWithAReminder() {
		long now = System.currentTimeMillis();
		addLocalGroup("g1", "201", "7", now + DAY);
		addLocalGroup("g2", "202", "", now + DAY);
		addLocalGroup("g3", "203", "8", now - DAY);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
		assertEquals(today(7, 0), alarm.triggerAtTime);
		assertEquals("g1", shadowOf(alarm.operation).getSavedIntent().getStringExtra("groupId"));
	}

	/** Opens the reminder popup, sets the time and taps ok or "关闭提醒". */
	private static void chooseTime(GroupInfoActivity info, int hour, int minute, int button) {
		click(info, R.id.ly_group_activity_notify_time);
		View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
		TimePicker picker = (TimePicker) popup.findViewById(R.id.timepicker_select_notify_time);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		popup.findViewById(button).performClick();
	}

	/** A group row left in the local DB from before the reboot. */
	private static void addLocalGroup(String easemobId, String category, String hour, long end) {
		ContentValues row = new ContentValues();
		row.put("_id", "s" + easemobId);
		row.put("easemob_group_id", easemobId);
		row.put("group_members", "");
		row.put("end_date", String.valueOf(end));
		row.put("notify_hour", hour);
		row.put("notify_minute", "0");
		row.put("group_category", category);
		row.put("self_introduce_in_group", "1");
		TuobaApplication.getInstance().getMyDao().insertData("table_group_info", row);
	}

	/** A 睡觉 group of me and another (who asked first); me opens its details from the chat. */
	private GroupInfoActivity openGroupInfo() throws Exception {
		JSONObject me = newUser("小林"), other = newUser("小周");
		api("matchuser/create", "token", other.getString("token"), "title_id", "201");
		api("matchuser/create", "token", me.getString("token"), "title_id", "201");
		JSONObject group = api("group/myGroups", "token", me.getString("token"))
				.getJSONObject("data").getJSONArray("groups").getJSONObject(0);
		easemobId = group.getString("easemobId");
		api("group/sayHello", "token", me.getString("token"), "group_id", group.getString("group_id"));
		MainActivity main = login(me);
		ListView home = ((EaseConversationList) main.findViewById(R.id.list_ease_conversations)).getPullRootView();
		waitFor("group on home", () -> home.getAdapter().getCount() > home.getHeaderViewsCount());
		home.performItemClick(null, home.getHeaderViewsCount(), 0);
		ChatActivity chat = next(main, ChatActivity.class);
		click(chat, R.id.tv_ease_chat_details);
		return next(chat, GroupInfoActivity.class);
	}

	private static long today(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static AlarmManager alarms() {
		return (AlarmManager) app().getSystemService(Application.ALARM_SERVICE);
	}

	private static String text(GroupInfoActivity info, int id) {
		return ((TextView) info.findViewById(id)).getText().toString();
	}
}

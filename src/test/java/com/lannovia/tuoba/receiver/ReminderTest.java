/*
 * Robolectric tests of group reminders. A time picked in GroupInfoActivity's popup is stored on
 * the local group row and scheduled through AlarmManager as a daily RTC_WAKEUP alarm. When an
 * alarm fires, it posts a notification that opens AddTalkActivityVersion3 for that group. A
 * BOOT_COMPLETED broadcast schedules the alarms again from the stored rows. The expected trigger
 * times come from due(), which moves a time already past today to the same time tomorrow.
 */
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
import com.lannovia.tuoba.fragment.FocusFragmentTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

public class ReminderTest extends TuobaTestBase {

	/**
	 * 24 × 3,600,000 ms gives 86,400,000 ms, one day.
	 */
	private static final long DAY = 24 * 3600_000L;

	@Test
	public void eachGroupsReminderRepeatsDailyOpensItsOwnPostScreenAndABootSetsItAgain() throws Exception {
		JSONObject me = newUser("小林");
		JSONObject sleep = matched(me, newUser("小周"), "201"), run = matched(me, newUser("小吴"), "213");
		MainActivity main = login(me);
		GroupInfoActivity info = openGroupInfo(main, "睡觉");
		// Confirming 21:30 shows the label and stores the hour and minute on the local group row
		// as the strings "21" and "30".
		chooseTime(info, 21, 30, R.id.tv_ok_select_time);
		assertEquals("每天21点30分", text(info, R.id.tv_group_activity_notify_time));
		GroupBean group = TuobaApplication.getInstance().getMyDao().getGroupInfoById(sleep.getString("easemobId"));
		assertEquals("21", group.getNotifyHour());
		assertEquals("30", group.getNotifyMinute());
		chooseTime(openGroupInfo(main, "跑步"), 0, 0, R.id.tv_ok_select_time); // already past today

		List<ScheduledAlarm> set = shadowOf(alarms()).getScheduledAlarms();
		// One alarm per group with a reminder, so two.
		assertEquals(2, set.size());
		for (ScheduledAlarm alarm : set) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
			// The saved intent's groupId tells which group an alarm belongs to.
			boolean sleeps = sleep.getString("easemobId").equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("groupId"));
			// For example, at 22:00 due(21, 30) gives 21:30 tomorrow.
			assertEquals(sleeps ? due(21, 30) : due(0, 0), alarm.triggerAtTime); // 0:00 is tomorrow's
			// send() fires the PendingIntent by hand, and the idle below lets its receiver run.
			alarm.operation.send(); // the alarm goes off
		}
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notices = (NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE);
		// The id read here is the same string passed to matched as the 睡觉 group's category, and
		// 213 likewise for 跑步.
		Notification n = shadowOf(notices).getNotification(201);
		assertEquals("拖吧提醒你晒成就", shadowOf(n).getContentTitle().toString());
		assertEquals("睡觉小组晒成就的时间到了", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AddTalkActivityVersion3.class.getName(), open.getComponent().getClassName());
		assertEquals(sleep.getString("easemobId"), open.getStringExtra("groupId"));

		// 跑步's notification opens 跑步's post screen, and the talk lands in 跑步
		open = shadowOf(shadowOf(notices).getNotification(213).contentIntent).getSavedIntent();
		// The post screen is built from the notification's own intent, so the talk's group comes
		// only from that intent's extras.
		AddTalkActivityVersion3 add = Robolectric.buildActivity(AddTalkActivityVersion3.class, open).setup().get();
		type(add, R.id.ed_addtalkactivity_input_version3, "晨跑五公里");
		// tap keeps the gap that the screen needs before it accepts the click.
		FocusFragmentTest.tap(add.findViewById(R.id.tv_common_head_operate));
		waitFor("posted", add::isFinishing);
		// The newest talk of me has to carry the 跑步 group's group_id.
		assertEquals(run.getString("group_id"), FocusFragmentTest.latestTalk(me, me).getString("group_id"));

		for (ScheduledAlarm alarm : set) {
			// Every alarm is cancelled first, so the two alarms counted after the boot broadcast
			// can only come from it.
			alarms().cancel(alarm.operation); // a reboot drops every alarm
		}
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
	}

	@Test
	public void turningTheReminderOffCancelsTheAlarm() throws Exception {
		JSONObject me = newUser("小林");
		String easemobId = matched(me, newUser("小周"), "201").getString("easemobId");
		GroupInfoActivity info = openGroupInfo(login(me), "睡觉");
		chooseTime(info, 7, 5, R.id.tv_ok_select_time);
		// The same popup with the close button turns the reminder off. The stored hour becomes ""
		// and no alarm is left.
		chooseTime(info, 7, 5, R.id.tv_cancel_select_time);
		assertEquals("未设置提醒", text(info, R.id.tv_group_activity_notify_time));
		assertEquals("", TuobaApplication.getInstance().getMyDao().getGroupInfoById(easemobId).getNotifyHour());
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
	}

	@Test
	public void aBootSetsAlarmsOnlyForRunningGroupsWithAReminder() {
		long now = System.currentTimeMillis();
		// g1 has hour "7" and ends a day from now, g2 has no hour, and g3 ended a day ago. Only g1
		// is expected to get an alarm, at 7:00.
		addLocalGroup("g1", "201", "7", now + DAY);
		addLocalGroup("g2", "202", "", now + DAY);
		addLocalGroup("g3", "203", "8", now - DAY);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
		assertEquals(due(7, 0), alarm.triggerAtTime);
		assertEquals("g1", shadowOf(alarm.operation).getSavedIntent().getStringExtra("groupId"));
	}

	/** Opens the reminder popup, sets the time and taps ok or "关闭提醒". */
	private static void chooseTime(GroupInfoActivity info, int hour, int minute, int button) {
		click(info, R.id.ly_group_activity_notify_time);
		// getLatestPopupWindow returns the popup that the click just opened.
		View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
		TimePicker picker = (TimePicker) popup.findViewById(R.id.timepicker_select_notify_time);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		popup.findViewById(button).performClick();
	}

	/** A group row left in the local DB from before the reboot. */
	private static void addLocalGroup(String easemobId, String category, String hour, long end) {
		ContentValues row = new ContentValues();
		// The _id is "s" plus the group id, which keeps each row's id different. The minute is
		// fixed at "0", so these reminders fall on the hour.
		row.put("_id", "s" + easemobId);
		row.put("easemob_group_id", easemobId);
		row.put("group_members", "");
		// end_date is stored as epoch milliseconds in a string.
		row.put("end_date", String.valueOf(end));
		row.put("notify_hour", hour);
		row.put("notify_minute", "0");
		row.put("group_category", category);
		row.put("self_introduce_in_group", "1");
		TuobaApplication.getInstance().getMyDao().insertData("table_group_info", row);
	}

	/** A group of the category that other asked for first and me second; me has said hello in it. */
	private static JSONObject matched(JSONObject me, JSONObject other, String category) throws Exception {
		// other is passed first and me second, which is the order the groups are asked for.
		JSONObject group = groupOf(other, me, category);
		api("group/sayHello", "token", me.getString("token"), "group_id", group.getString("group_id"));
		return group;
	}

	/** Opens the group's chat from its row on home, then its details. */
	private static GroupInfoActivity openGroupInfo(MainActivity main, String name) {
		ListView home = ((EaseConversationList) main.findViewById(R.id.list_ease_conversations)).getPullRootView();
		waitFor("group on home", () -> rowShows(home, name));
		// The loop has no bound of its own. It depends on the wait above having found the name
		// among the rows.
		for (int i = 0;; i++) {
			// getView with a null convertView builds a new view for each position, so items that
			// are not laid out are checked too.
			if (shows(home.getAdapter().getView(i, null, home), name)) {
				home.performItemClick(null, i, 0);
				break;
			}
		}
		ChatActivity chat = next(main, ChatActivity.class);
		click(chat, R.id.tv_ease_chat_details);
		return next(chat, GroupInfoActivity.class);
	}

	/** When an alarm for that time of day is next due: today, or tomorrow once it has passed. */
	private static long due(int hour, int minute) {
		long today = today(hour, minute);
		// today(0, 0) is the start of today and is never later than now, so due(0, 0) is always
		// tomorrow's midnight.
		return today > System.currentTimeMillis() ? today : today + DAY;
	}

	private static long today(int hour, int minute) {
		// Uses Calendar's default time zone. Seconds and milliseconds are cleared because the
		// assertions compare trigger times exactly.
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

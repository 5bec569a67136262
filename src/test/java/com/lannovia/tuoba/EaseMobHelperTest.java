/*
 * Runs the app against a test server through its HTTP API to check how the home screen and an open
 * chat react to events on the server. Each test creates users, has them join groups through
 * matchuser/create, logs one user in to reach MainActivity, and polls the UI with waitFor until
 * the expected state appears. The last test moves the server clock forward so that one group ends,
 * and restores the clock in a finally block.
 */
package com.lannovia.tuoba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.easeui.widget.EaseConversationList;
import com.lannovia.tuoba.activity.ChatActivity;
import com.lannovia.tuoba.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EaseMobHelperTest extends TuobaTestBase {

	/**
	 * One day in milliseconds, the unit passed to server.advanceClock.
	 */
	private static final long DAY = 24 * 3600_000L;

	@Test
	public void aGroupCreatedRefreshesHomeAndACheerReceivedUpdatesItsCount() throws Exception {
		JSONObject me = newUser("小林"), other = newUser("小周");
		MainActivity main = login(me);
		TextView cheers = (TextView) main.findViewById(R.id.tv_home_recommmends);
		// Waiting for the zero count first makes sure the later text change comes from the cheer
		// and not from the first load.
		waitFor("home header", () -> "加油0次".equals(cheers.getText().toString()));

		api("matchuser/create", "token", other.getString("token"), "title_id", "213");
		api("matchuser/create", "token", me.getString("token"), "title_id", "213");
		// Two users creating a match on the same title id is expected to form a group, and that
		// group must appear as a home row without any manual refresh.
		waitFor("the new group on home", () -> homeRow(main, "跑步") > 0);

		String groupId = groupIdOf(me, "跑步");
		String speakId = api("speak/create", "token", me.getString("token"), "groupId", groupId,
				"context", "跑了五公里").getJSONObject("data").getString("speak_id");
		// The other user cheers the post, and the header must then show a count of 1 while home is
		// still open.
		api("speakpraise/create", "token", other.getString("token"), "speak_id", speakId);
		waitFor("the cheer count on home", () -> "加油1次".equals(cheers.getText().toString()));
	}

	@Test
	public void aCheerAfterHomeIsGoneIsIgnored() throws Exception {
		JSONObject me = newUser("小林"), other = newUser("小周");
		api("matchuser/create", "token", other.getString("token"), "title_id", "213");
		api("matchuser/create", "token", me.getString("token"), "title_id", "213");
		String groupId = groupIdOf(me, "跑步");
		MainActivity main = login(me);
		FragmentManager fm = main.getSupportFragmentManager();
		// commitNow removes the home fragment synchronously, so the cheer and the message below
		// arrive with no home fragment present.
		fm.beginTransaction().remove(fm.findFragmentByTag("fgt_home")).commitNow();

		String speakId = api("speak/create", "token", me.getString("token"), "groupId", groupId,
				"context", "跑了五公里").getJSONObject("data").getString("speak_id");
		api("speakpraise/create", "token", other.getString("token"), "speak_id", speakId);
		String easemobId = api("group/title", "token", me.getString("token"), "group_id", groupId)
				.getJSONObject("data").getJSONObject("groupInfo").getString("easemobId");
		String msgId = "m" + System.nanoTime();
		api("chat/send", "from", other.getString("id"), "to", easemobId, "msgId", msgId,
				"type", "TXT", "body", "加油", "attrs", "{}");
		// There is no assertion: the test passes if delivering the cheer and the later message,
		// then draining the main looper, raises no exception while home is gone.
		waitFor("the message after the cheer", () -> EMChatManager.getInstance().getConversation(easemobId)
				.getMessage(msgId) != null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anotherGroupEndingLeavesTheOpenChatAsItIs() throws Exception {
		JSONObject me = newUser("小林"), b = newUser("小周"), c = newUser("小吴");
		api("matchuser/create", "token", b.getString("token"), "title_id", "202");
		api("matchuser/create", "token", me.getString("token"), "title_id", "202"); // ends in 7 days
		// Two days pass between joining the two groups, so the groups end at different times.
		server.advanceClock(2 * DAY);
		try {
			api("matchuser/create", "token", c.getString("token"), "title_id", "201");
			api("matchuser/create", "token", me.getString("token"), "title_id", "201"); // ends in 9 days
			String sleepGroup = groupIdOf(me, "睡觉");
			api("group/sayHello", "token", me.getString("token"), "group_id", sleepGroup);
			MainActivity main = login(me);
			waitFor("both groups on home", () -> homeRow(main, "睡觉") > 0 && homeRow(main, "工作") > 0);
			ListView home = homeList(main);
			home.performItemClick(null, homeRow(main, "睡觉"), 0);
			ChatActivity chat = next(main, ChatActivity.class);

			server.advanceClock(6 * DAY); // the 工作 group ends, the 睡觉 one runs on
			// announced to its members now, so before the message below
			assertTrue(api("chat/poll", "user", b.getString("id"), "after", "0").toString().contains("action_group_end"));
			String easemobId = api("group/title", "token", me.getString("token"), "group_id", sleepGroup)
					.getJSONObject("data").getJSONObject("groupInfo").getString("easemobId");
			api("chat/send", "from", c.getString("id"), "to", easemobId, "msgId", "m" + System.nanoTime(),
					"type", "TXT", "body", "还在吗", "attrs", "{}");
			ListView messages = (ListView) chat.findViewById(R.id.list_ease_chat_messages);
			// One message in the list shows the chat received the later message after the other
			// group's end was announced.
			waitFor("the later message", () -> messages.getAdapter().getCount() == 1);
			// The end banner stays hidden and the input stays visible, because the group that
			// ended is not the one open.
			assertEquals(View.GONE, chat.findViewById(R.id.ly_group_end).getVisibility());
			assertEquals(View.VISIBLE, chat.findViewById(R.id.input_menu).getVisibility());
		} finally {
			// Moves the clock back by the 8 days advanced above (2 + 6), even when an assertion
			// fails.
			server.advanceClock(-8 * DAY);
		}
	}

	private static String groupIdOf(JSONObject user, String name) throws Exception {
		JSONArray groups = api("group/myGroups", "token", user.getString("token")).getJSONObject("data")
				.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			if (name.equals(groups.getJSONObject(i).getString("group_name"))) {
				return groups.getJSONObject(i).getString("group_id");
			}
		}
		throw new AssertionError("no group " + name);
	}

	private static ListView homeList(MainActivity main) {
		return ((EaseConversationList) main.findViewById(R.id.list_ease_conversations)).getPullRootView();
	}

	/** The position of the home row showing the group, or -1. */
	private static int homeRow(MainActivity main, String name) {
		ListView list = homeList(main);
		ListAdapter adapter = list.getAdapter();
		// Adapter positions include the header views, so scanning starts after them and the
		// returned index can be passed straight to performItemClick.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
			// Each row is built fresh, with no view to reuse, only to read its name label.
			View row = adapter.getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.tv_ease_conversation_name)).getText().toString())) {
				return i;
			}
		}
		return -1;
	}
}

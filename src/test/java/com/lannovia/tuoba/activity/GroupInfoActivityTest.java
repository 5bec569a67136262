/*
 * Tests the group details screen reached from a group chat: the end time, the reminder label, the
 * member grid, the quit confirmation and the message-block toggle. openGroupInfo creates two users
 * and has both ask for the same category, then sends a greeting so the group shows on the home
 * list. It then logs in and clicks through home, chat and details. It stores me, other, groupId
 * and chat in fields, so every test must call it before it uses them. blockedOnServer reads the
 * block flag back from the server.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.easemob.easeui.widget.EaseConversationList;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.TuobaTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GroupInfoActivityTest extends TuobaTestBase {

	private JSONObject me, other;
	private String groupId;
	private ChatActivity chat;

	@Test
	public void showsEndTimeAndMembersAndQuitsAfterConfirming() throws Exception {
		GroupInfoActivity info = openGroupInfo(false);
		// release_time is parsed as milliseconds since the epoch and formatted with the default
		// time zone and locale, giving the text the screen must show.
		String release = api("group/title", "token", me.getString("token"), "group_id", groupId)
				.getJSONObject("data").getJSONObject("groupInfo").getString("release_time");
		assertEquals("结束时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(release))),
				text(info.findViewById(R.id.tv_group_activity_left_days)));
		assertEquals("未设置提醒", text(info.findViewById(R.id.tv_group_activity_notify_time)));
		GridView members = (GridView) info.findViewById(R.id.gridview_groupActivity_members);
		// The grid fills asynchronously; it must hold two entries, one per user, and the first
		// shows other's nick.
		waitFor("members", () -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
		assertEquals("小周", text(members.getAdapter().getView(0, null, members)
				.findViewById(R.id.tv_item_of_member_nickname)));

		click(info, R.id.tv_group_activity_exit);
		// The exit confirmation is a PopupWindow rather than a dialog, so it is fetched from the
		// application shadow.
		PopupWindow ensure = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView ok = (TextView) ensure.getContentView().findViewById(R.id.tv_popupwindow_ensure_ok);
		assertEquals("退出小组", text(ok));
		ok.performClick();
		// Confirming closes both the details screen and the chat beneath it, and starts
		// MainActivity.
		waitFor("group info closed", info::isFinishing);
		assertTrue(chat.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		// The member list is read with other's token because me has left. other must be the single
		// member left on the server, and the locally stored group's member ids must be other's id
		// alone.
		JSONArray left = api("group/memberList", "token", other.getString("token"), "group_id", groupId)
				.getJSONObject("data").getJSONArray("memberList");
		assertEquals(1, left.length());
		assertEquals(other.getString("id"), left.getJSONObject(0).getString("user_id"));
		assertEquals(other.getString("id"), TuobaApplication.getInstance().getMyDao().getAllGroup().get(0).getMemberIds());
	}

	@Test
	public void switchingMessagesOffBlocksTheGroupAndShowsOffAfterwards() throws Exception {
		GroupInfoActivity info = openGroupInfo(false);
		GridView members = (GridView) info.findViewById(R.id.gridview_groupActivity_members);
		waitFor("members", () -> members.getAdapter() != null);
		ToggleButton show = (ToggleButton) info.findViewById(R.id.toggle_msg_show);
		assertTrue(show.isChecked());
		show.performClick();
		// The toggle's request runs behind a loading dialog, so the server is only asked about the
		// block state once that dialog has closed.
		waitFor("loading closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(blockedOnServer());
		// A second screen built from the same intent must read the blocked state back and show the
		// toggle off. Clicking it again unblocks, which is polled on the server.
		GroupInfoActivity again = Robolectric.buildActivity(GroupInfoActivity.class, info.getIntent()).setup().get();
		assertFalse(((ToggleButton) again.findViewById(R.id.toggle_msg_show)).isChecked());
		again.findViewById(R.id.toggle_msg_show).performClick();
		waitFor("unblocked on the server", () -> !blockedOnServer());
	}

	@Test
	public void theFirstAskerCanBlockAndQuitToo() throws Exception {
		GroupInfoActivity info = openGroupInfo(true); // the backend, not a member, owns the group
		assertEquals(View.VISIBLE, info.findViewById(R.id.rl_block_group).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.tv_group_activity_exit).getVisibility());
	}

	private boolean blockedOnServer() throws Exception {
		// Only the first group in the answer is read; me belongs to the one group that
		// openGroupInfo created.
		return api("chat/groups", "user", me.getString("id")).getJSONObject("data").getJSONArray("groups")
				.getJSONObject(0).getBoolean("blocked");
	}

	/** A 睡觉 group of me and other; me opens its details from the chat. */
	private GroupInfoActivity openGroupInfo(boolean meFirst) throws Exception {
		me = newUser("小林");
		other = newUser("小周");
		// meFirst picks which user asks first. Both ask for the same title id, and the test relies
		// on that to put them in one group.
		api("matchuser/create", "token", (meFirst ? me : other).getString("token"), "title_id", "201");
		api("matchuser/create", "token", (meFirst ? other : me).getString("token"), "title_id", "201");
		// me's first group is the one just formed, and its id is used for the greeting and for
		// every later server query.
		groupId = api("group/myGroups", "token", me.getString("token"))
				.getJSONObject("data").getJSONArray("groups").getJSONObject(0).getString("group_id");
		api("group/sayHello", "token", me.getString("token"), "group_id", groupId);
		MainActivity main = login(me);
		ListView home = ((EaseConversationList) main.findViewById(R.id.list_ease_conversations)).getPullRootView();
		// A row past the headers means the group's conversation has arrived. The click then
		// targets that first row after the headers, with no view.
		waitFor("group on home", () -> home.getAdapter().getCount() > home.getHeaderViewsCount());
		home.performItemClick(null, home.getHeaderViewsCount(), 0);
		chat = next(main, ChatActivity.class);
		click(chat, R.id.tv_ease_chat_details);
		return next(chat, GroupInfoActivity.class);
	}

	/**
	 * Casts and reads the text; a view that is not a TextView fails the test with a
	 * ClassCastException.
	 */
	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}

/*
 * Covers the group chat screen. openGroupChat builds the fixture for each case: two fresh accounts
 * matched into one group, optionally with the introduction already said. It logs in me, opens the
 * group from the home list, and stores the ids in fields that the helpers read. The other member's
 * side goes through the backend: relay sends group messages from other, inboxOf reads what other
 * received, and direct API calls post or cheer talks. Cases check the self-introduction dialog,
 * messaging and cheering, the long-press menu, avatar and details navigation, the ended-group
 * panel reached by moving the server clock, and row layout.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.easeui.widget.EaseConversationList;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.fragment.FocusFragmentTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class ChatActivityTest extends TuobaTestBase {

	/**
	 * Set by openGroupChat, which every case calls first, so relay and inboxOf act on that case's
	 * accounts.
	 */
	private JSONObject me, other;
	/**
	 * groupId is the backend's group_id. easemobId is the chat id, and it is also the fragment tag
	 * of the self-introduction dialog.
	 */
	private String groupId, easemobId;

	@Test
	public void firstEntryAsksForASelfIntroductionAndSendsIt() throws Exception {
		ChatActivity chat = openGroupChat(false);
		// The dialog exists only because this group's introduction is not yet done (saidHello
		// false).
		DialogFragment dialog = (DialogFragment) chat.getFragmentManager().findFragmentByTag(easemobId);
		assertNotNull("self-introduction dialog", dialog);
		EditText ed = (EditText) dialog.getDialog().findViewById(R.id.ed_self_introduce);
		View send = dialog.getDialog().findViewById(R.id.tv_self_introduce);
		pauseThenClick(send); // a click within 0.8 s of the last one is refused
		waitForToast("内容不能为空");
		ed.setText("我是小林");
		pauseThenClick(send);
		// "我是小林" has four characters, fewer than ten, so it is refused as well.
		waitForToast("自我介绍要多于10个字哦");

		ed.setText("我是小林，每天十一点前睡觉");
		pauseThenClick(send);
		// Success is checked three ways: the local group row's selfIntro flag becomes 1, the
		// server's say_hello becomes "1", and the dialog removes itself.
		waitFor("said hello", () -> TuobaApplication.getInstance().getMyDao().getGroupInfoById(easemobId)
				.getSelfIntro() == 1);
		assertEquals("1", api("group/title", "token", me.getString("token"), "group_id", groupId)
				.getJSONObject("data").getJSONObject("groupInfo").getString("say_hello"));
		assertNull("dialog closed", chat.getFragmentManager().findFragmentByTag(easemobId));
		assertTrue(inboxOf(other).contains("我是小林，每天十一点前睡觉"));
		assertNotNull(row(chat, "我是小林，每天十一点前睡觉"));
	}

	@Test
	public void anIntroductionStillCountsWhenItsDialogGoesBeforeTheReply() throws Exception {
		ChatActivity chat = openGroupChat(false);
		DialogFragment dialog = (DialogFragment) chat.getFragmentManager().findFragmentByTag(easemobId);
		((EditText) dialog.getDialog().findViewById(R.id.ed_self_introduce)).setText("我是小林，每天十一点前睡觉");
		pauseThenClick(dialog.getDialog().findViewById(R.id.tv_self_introduce));
		// The dialog is removed before the server answers; the introduction must still be recorded
		// in the local DB.
		chat.getFragmentManager().beginTransaction().remove(dialog).commitNow(); // e.g. the screen is rebuilt
		waitFor("said hello", () -> TuobaApplication.getInstance().getMyDao().getGroupInfoById(easemobId)
				.getSelfIntro() == 1);
	}

	@Test
	public void sendsAndReceivesMessagesAndCheersATalkRow() throws Exception {
		ChatActivity chat = openGroupChat(true);
		// The introduction was said through the API, so no dialog opens.
		assertNull(chat.getFragmentManager().findFragmentByTag(easemobId));
		type(chat, R.id.et_ease_chat_input, "今天十点就睡了");
		click(chat, R.id.btn_ease_chat_send);
		waitFor("the other member receives it", () -> inboxOf(other).contains("今天十点就睡了"));

		// Other posts a real talk, then relays the announcement whose attrs point at it, just as a
		// posting client would.
		String speakId = api("speak/create", "token", other.getString("token"), "groupId", groupId,
				"context", "连续七天早睡").getJSONObject("data").getString("speak_id");
		relay("小周晒了一条成就，快去给TA加油吧", new JSONObject().put("is_talk_msg", true)
				.put("is_talk_recommend_aready", false).put("talk_content", "连续七天早睡")
				.put("talk_img", "").put("talk_id", speakId));
		waitFor("talk row", () -> row(chat, "连续七天早睡") != null);
		TextView cheer = (TextView) row(chat, "连续七天早睡").findViewById(R.id.talk_btn);
		assertEquals("加油", cheer.getText().toString());
		cheer.performClick();
		// Idling two seconds runs past the button's delayed update, so its final "已加油" text can be
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("已加油", cheer.getText().toString());
		waitFor("the cheer on the server and announced in the group",
				() -> inboxOf(other).contains("小周加油！"));
		// This single cheer must raise other's praiseAmount to exactly 1.
		assertEquals(1, api("checktoken/info", "token", other.getString("token"))
				.getJSONObject("data").getJSONObject("user").getInt("praiseAmount"));

		String cheered = api("speak/create", "token", other.getString("token"), "groupId", groupId,
				"context", "早起跑步").getJSONObject("data").getString("speak_id");
		// Me cheers this talk through the API first, so the app's own cheer below is refused as a
		// repeat.
		api("speakpraise/create", "token", me.getString("token"), "speak_id", cheered); // cheered elsewhere
		relay("小周晒了一条成就，快去给TA加油吧", new JSONObject().put("is_talk_msg", true)
				.put("is_talk_recommend_aready", false).put("talk_content", "早起跑步")
				.put("talk_img", "").put("talk_id", cheered));
		waitFor("second talk row", () -> row(chat, "早起跑步") != null);
		TextView refused = (TextView) row(chat, "早起跑步").findViewById(R.id.talk_btn);
		refused.performClick();
		waitForToast("你已经为TA加过油了"); // answered within the one-second fill
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After a refusal the button goes back to "加油" and stays clickable.
		assertEquals("加油", refused.getText().toString());
		assertTrue(refused.isClickable());
	}

	@Test
	public void longPressCopiesOrDeletesAMessage() throws Exception {
		ChatActivity chat = openGroupChat(true);
		relay("早上好", new JSONObject());
		waitFor("received row", () -> row(chat, "早上好") != null);

		// The menu returns its choice as a result code: 1 for copy and 2 for delete. The chat acts
		// on it once chooseFromContextMenu hands it back.
		assertEquals(1, chooseFromContextMenu(chat, "早上好", R.id.tv_context_menu_copy));
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("早上好", clipboard.getText().toString());

		assertEquals(2, chooseFromContextMenu(chat, "早上好", R.id.tv_context_menu_delete));
		// Idling lets the list refresh after the delete, before the row is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(row(chat, "早上好"));
	}

	@Test
	public void avatarOpensTheProfileAndDetailsOpenGroupInfo() throws Exception {
		ChatActivity chat = openGroupChat(true);
		type(chat, R.id.et_ease_chat_input, "我先说");
		click(chat, R.id.btn_ease_chat_send);
		relay("早上好", new JSONObject());
		waitFor("received row", () -> row(chat, "早上好") != null);

		row(chat, "我先说").findViewById(R.id.iv_userhead).performClick();
		// Tapping my own avatar starts no activity.
		assertNull("my own avatar opens nothing", shadowOf(chat).getNextStartedActivity());
		row(chat, "早上好").findViewById(R.id.iv_userhead).performClick();
		Intent profile = shadowOf(chat).getNextStartedActivity();
		assertEquals(UserPersonalActivityVersion2.class.getName(), profile.getComponent().getClassName());
		// The profile screen receives the sender as a TalkBean parcel holding other's id and
		// nickname.
		TalkBean talker = (TalkBean) profile.getParcelableExtra("TalkBean");
		assertEquals(other.getString("id"), talker.getTalkerId());
		assertEquals("小周", talker.getNickName());

		click(chat, R.id.tv_ease_chat_details);
		GroupInfoActivity info = next(chat, GroupInfoActivity.class);
		assertEquals(easemobId, info.getIntent().getStringExtra("groupId"));
	}

	@Test
	public void anEndedGroupShowsItsMembersWithAgainAndViewTalks() throws Exception {
		ChatActivity chat = openGroupChat(true);
		// The server clock jumps 8 days ahead to end the group. The finally block moves it back
		// because the server is shared by every case in the class.
		server.advanceClock(8 * 24 * 3600_000L);
		try {
			waitFor("group end panel", () -> chat.findViewById(R.id.ly_group_end).getVisibility() == View.VISIBLE);
		} finally {
			server.advanceClock(-8 * 24 * 3600_000L);
		}
		assertEquals(View.GONE, chat.findViewById(R.id.input_menu).getVisibility());
		assertEquals("睡觉小组已结束，来看看大家这7天晒的成就吧",
				((TextView) chat.findViewById(R.id.tv_group_end)).getText().toString());
		GridView members = (GridView) chat.findViewById(R.id.gridview_group_members_talks);
		waitFor("members", () -> members.getAdapter() != null && members.getAdapter().getCount() == 2);

		click(chat, R.id.btn_view_group_talks);
		Intent talks = shadowOf(chat).getNextStartedActivity();
		assertEquals(ShareTalksActivity.class.getName(), talks.getComponent().getClassName());
		assertEquals("睡觉", talks.getStringExtra("groupTitle"));
		// The nicknames are joined with "、", other's first.
		assertEquals("小周、小林", talks.getStringExtra("groupMemberNicks"));

		click(chat, R.id.btn_repeat_group);
		next(chat, AddMatchActivity.class);
		assertTrue(chat.isFinishing());
	}

	@Test
	public void viewTalksOpensEvenWhenTheMemberListFailed() throws Exception {
		ChatActivity chat = openGroupChat(true);
		// Resetting the password ends me's login, so the member fetch made when the group ends
		// fails with the expired-login toast.
		api("user/forgetpwd", "email", me.getString("email")); // the login ends elsewhere
		server.advanceClock(8 * 24 * 3600_000L);
		try {
			waitForToast("登录已过期，请重新登录");
		} finally {
			server.advanceClock(-8 * 24 * 3600_000L);
		}
		click(chat, R.id.btn_view_group_talks);
		Intent talks = shadowOf(chat).getNextStartedActivity();
		assertEquals(ShareTalksActivity.class.getName(), talks.getComponent().getClassName());
		// With the member list failed, the nick extra is an empty string, but the talks screen
		// still opens.
		assertEquals("", talks.getStringExtra("groupMemberNicks"));
	}

	@Test
	public void aLongTalkIPostShowsWholeAndNoRowShowsAUserId() throws Exception {
		ChatActivity chat = openGroupChat(true);
		relay("早上好", new JSONObject());
		waitFor("received row", () -> row(chat, "早上好") != null);
		click(chat, R.id.floatbutton_shai);
		Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
		AddTalkActivityVersion3 add = Robolectric.buildActivity(AddTalkActivityVersion3.class, request).setup().get();
		// The sentence has 35 characters, so the talk is 280 characters long.
		String text = "今天早上六点起床，先跑了五公里，又读了半小时英语，晚上十点前一定睡觉。".repeat(8);
		type(add, R.id.ed_addtalkactivity_input_version3, text);
		FocusFragmentTest.tap(add.findViewById(R.id.tv_common_head_operate));
		waitFor("posted", add::isFinishing);
		// The talk screen was built separately from the request intent, so its result is passed
		// back to the chat by hand.
		shadowOf(chat).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		waitFor("talk row", () -> row(chat, text) != null);
		View bubble = row(chat, text).findViewById(R.id.bubble), avatar = row(chat, text).findViewById(R.id.iv_userhead);
		int[] b = new int[2], a = new int[2];
		bubble.getLocationInWindow(b);
		avatar.getLocationInWindow(a);
		int gutter = ((View) avatar.getParent()).getPaddingLeft();
		// The bubble must start no further left than the row's left padding and end at or before
		// the avatar's x, so the long text wraps beside the avatar instead of running under it.
		assertTrue("the bubble stays beside the avatar: " + b[0], b[0] >= gutter && b[0] + bubble.getWidth() <= a[0]);
		// No row may show either user's raw id as its text.
		assertNull(row(chat, me.getString("id")));
		assertNull(row(chat, other.getString("id")));
	}

	/** A 睡觉 group of me and other (other asked first); me logs in and opens it from home. */
	private ChatActivity openGroupChat(boolean saidHello) throws Exception {
		me = newUser("小林");
		other = newUser("小周");
		// Other asks first and me second; both ask with the same title_id, and together they form
		// the group.
		api("matchuser/create", "token", other.getString("token"), "title_id", "201");
		api("matchuser/create", "token", me.getString("token"), "title_id", "201");
		JSONObject group = api("group/myGroups", "token", me.getString("token"))
				.getJSONObject("data").getJSONArray("groups").getJSONObject(0);
		groupId = group.getString("group_id");
		easemobId = group.getString("easemobId");
		if (saidHello) {
			// sayHello marks the introduction done on the server, so opening the chat shows no
			// dialog.
			api("group/sayHello", "token", me.getString("token"), "group_id", groupId);
		}
		MainActivity main = login(me);
		ListView home = ((EaseConversationList) main.findViewById(R.id.list_ease_conversations)).getPullRootView();
		// The count exceeding the header rows means the group row has arrived.
		waitFor("group on home", () -> home.getAdapter().getCount() > home.getHeaderViewsCount());
		// Clicks the first row after the headers, which is the only group.
		home.performItemClick(null, home.getHeaderViewsCount(), 0);
		return next(main, ChatActivity.class);
	}

	private static void pauseThenClick(View v) {
		pause();
		v.performClick();
	}

	/** The other member sends a group message through the chat relay. */
	private void relay(String body, JSONObject attrs) throws Exception {
		// A nanoTime-based msgId keeps each relayed message id distinct.
		api("chat/send", "from", other.getString("id"), "to", easemobId, "msgId", "m" + System.nanoTime(),
				"type", "TXT", "body", body, "attrs", attrs.toString());
	}

	/** Long-presses the message, picks an item in the context menu and hands its result back. */
	private static int chooseFromContextMenu(ChatActivity chat, String text, int item) {
		row(chat, text).findViewById(R.id.bubble).performLongClick();
		// The long-press starts ContextMenuActivity for a result. That screen is built from the
		// same intent, and its result code is returned to the chat with no data.
		Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
		ContextMenuActivity menu = Robolectric.buildActivity(ContextMenuActivity.class, request).setup().get();
		click(menu, item);
		assertTrue(menu.isFinishing());
		int result = shadowOf(menu).getResultCode();
		shadowOf(chat).receiveResult(request, result, null);
		return result;
	}

	/** The group messages in the user's inbox on the server, joined. */
	private static String inboxOf(JSONObject user) throws Exception {
		JSONArray messages = api("chat/poll", "user", user.getString("id"), "after", "0")
				.getJSONObject("data").getJSONArray("messages");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < messages.length(); i++) {
			// Each body goes on its own line, and callers check for it with contains().
			sb.append(messages.getJSONObject(i).getString("body")).append('\n');
		}
		return sb.toString();
	}

	/** The chat row on screen that shows the text, or null. */
	private static View row(ChatActivity chat, String text) {
		ListView list = (ListView) chat.findViewById(R.id.list_ease_chat_messages);
		// Only list children that are currently laid out are searched, so a row scrolled off
		// screen yields null.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}

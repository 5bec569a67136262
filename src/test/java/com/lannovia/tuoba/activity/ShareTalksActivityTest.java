/*
 * Checks that a group past its end offers its talks for sharing. The chat screen shows the ended
 * panel, and its button opens a share screen listing the members and the talks newest first.
 * Sharing through the popup sends all of it as plain text to the chosen app.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ShareTalksActivityTest extends TuobaTestBase {

	/**
	 * One day in milliseconds, used to move the server clock.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void anEndedGroupsTalksAreListedAndSharedToTheChosenApp() throws Exception {
		JSONObject me = newUser("分享者"), mate = newUser("组员");
		server.advanceClock(-8 * DAY); // the group was formed eight days ago and has ended
		JSONObject info = groupOf(me, mate);
		talk(me, info, "第一天早起");
		talk(mate, info, "第二天跑步");
		// Moving the clock forward by the same amount restores the present, so the group and its
		// talks date from eight days ago.
		server.advanceClock(8 * DAY);

		login(me);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class) // as a home row opens it
				.putExtra("chatType", 2).putExtra("userId", info.getString("easemobId"));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		// The member grid gets its adapter once the group info arrives, and only after that is the
		// ended panel checked.
		waitFor("members", () -> ((GridView) chat.findViewById(R.id.gridview_group_members_talks)).getAdapter() != null);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.ly_group_end).getVisibility());
		click(chat, R.id.btn_view_group_talks);

		ShareTalksActivity share = next(chat, ShareTalksActivity.class);
		View page = share.getWindow().getDecorView();
		assertEquals(info.getString("group_name"), text(page, R.id.tv_common_head_title));
		// Members appear by nick after "成员：", separated by '、'.
		assertEquals("成员：分享者、组员", text(page, R.id.tv_share_talks_members));
		ListView list = (ListView) share.findViewById(R.id.listview_share_talks);
		// Two child rows mean both talks are laid out, and the later talk, mate's, comes first.
		waitFor("talks", () -> list.getChildCount() == 2);
		assertEquals("第二天跑步", text(list.getChildAt(0), R.id.tv_item_of_share_talk_content));
		assertEquals("第一天早起", text(list.getChildAt(1), R.id.tv_item_of_share_talk_content));

		click(share, R.id.btn_share_talks_share);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Picks one target app in the share popup.
		popup.getContentView().findViewById(R.id.btn_2_qq).performClick();
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The send intent is bound to that app's package, so the system sends it only to that app.
		assertEquals("com.tencent.mobileqq", sent.getPackage());
		// The text is the group name, then one line per talk as nick：content, newest first.
		assertEquals(info.getString("group_name") + "\n组员：第二天跑步\n分享者：第一天早起",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Returns the text of the TextView with the given id under root.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

/*
 * Tests the main screen's three tabs, the unread-message badge and the broadcast that refreshes
 * talks. assertShown checks that of the three tab fragments found by tag, only the expected one is
 * visible. The second test posts a talk on the server and then sends the local broadcast. It
 * expects both the mine list and the focus tab's recent list to show the new talk.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.fragment.FocusFragment;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends TuobaTestBase {

	@Test
	public void switchesTabsAndCountsUnreadGroupMessages() throws Exception {
		JSONObject me = newUser("阿强"), mate = newUser("阿伟");
		JSONObject group = groupOf(me, mate);
		MainActivity main = login(me);
		assertShown(main, "fgt_home");
		click(main, R.id.tv_main_tab_focus);
		assertShown(main, "fgt_focus");
		// The selected tab's label takes the focus color, while the tab it left returns to the
		// normal color.
		assertEquals(main.getResources().getColor(R.color.textview_foucs),
				((TextView) main.findViewById(R.id.tv_main_tab_focus)).getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.textview_normal),
				((TextView) main.findViewById(R.id.tv_main_tab_home)).getCurrentTextColor());
		click(main, R.id.tv_main_tab_mine);
		assertShown(main, "fgt_mine");
		click(main, R.id.tv_main_tab_home);
		assertShown(main, "fgt_home");

		TextView unread = (TextView) main.findViewById(R.id.tv_main_unread_count);
		assertEquals(View.GONE, unread.getVisibility());
		// A text message sent from mate to the group's chat id must raise the hidden badge to 1.
		api("chat/send", "from", mate.getString("id"), "to", group.getString("easemobId"), "type", "TXT",
				"body", "早上好");
		waitFor("unread label", () -> unread.getVisibility() == View.VISIBLE && "1".equals(unread.getText().toString()));
	}

	@Test
	public void flushTalksReloadsMyTalksAndTheRecentOnes() throws Exception {
		JSONObject me = newUser("阿强"), mate = newUser("阿伟");
		String groupId = groupOf(me, mate).getString("group_id");
		MainActivity main = login(me);
		click(main, R.id.tv_main_tab_focus);
		FragmentManager fm = main.getSupportFragmentManager();
		// Both lists are captured before the talk exists, so any later row can only come from a
		// reload.
		ListView mine = list(fm.findFragmentByTag("fgt_mine").getView(), R.id.listview_minefragment);
		ListView recent = list(((FocusFragment) fm.findFragmentByTag("fgt_focus")).getNearestFgt().getView(),
				R.id.listview_frg_nearest);
		// An empty mine list shows a single row with this prompt text.
		waitFor("my empty list", () -> rowShows(mine, "你还没有晒过成就"));

		api("speak/create", "token", me.getString("token"), "groupId", groupId, "context", "晨跑五公里",
				"operation", "1");
		// Only the broadcast prompts the reload; no UI action happens between creating the talk
		// and waiting for its rows.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("action_flush_talks"));
		waitFor("talk listed", () -> rowShows(mine, "晨跑五公里") && rowShows(recent, "晨跑五公里"));
	}

	private static void assertShown(MainActivity main, String tag) {
		// The assertion message is the tag being checked. Each tag must be hidden except the
		// expected one.
		for (String t : new String[] {"fgt_home", "fgt_focus", "fgt_mine"}) {
			assertEquals(t, !t.equals(tag), main.getSupportFragmentManager().findFragmentByTag(t).isHidden());
		}
	}

	/** Two users asking for the same category form a group; returns it as group/myGroups gives it. */

	private static ListView list(View root, int id) {
		// Unwraps the pull-to-refresh container to the ListView that holds the rows.
		return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
	}
}

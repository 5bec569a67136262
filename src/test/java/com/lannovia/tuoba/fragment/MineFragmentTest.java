/*
 * Robolectric tests of the mine tab in MainActivity. Each test logs in a new user made through the
 * base class and opens the tab. It then checks the header's name and counts, the user's own talks,
 * the empty text and the screens the header opens. Row lookups and paging reuse
 * FocusFragmentTest's static helpers.
 */
package com.lannovia.tuoba.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.activity.FriendsActivity;
import com.lannovia.tuoba.activity.MainActivity;
import com.lannovia.tuoba.activity.ModifyUserInfoActivity;
import com.lannovia.tuoba.activity.SettingsActivity;
import com.lannovia.tuoba.activity.ViewImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The mine tab. A tall screen keeps every row laid out. */
@Config(qualifiers = "w360dp-h3000dp")
public class MineFragmentTest extends TuobaTestBase {

	/**
	 * Logs in and taps the mine tab, then returns the activity because every view is looked up
	 * from it.
	 */
	private static MainActivity openMine(JSONObject me) throws Exception {
		MainActivity main = login(me);
		click(main, R.id.tv_main_tab_mine);
		return main;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void showsMyProfileMyCountsAndMyTalks() throws Exception {
		JSONObject me = newUser("我自己"), idol = newUser("偶像"), fan = newUser("粉丝"), buddy = newUser("伙伴");
		// The follows below give me two fans (fan and buddy), two followed users (idol and buddy)
		// and one mutual follow (buddy). These are the 2, 2 and 1 checked later.
		follow(me, idol);
		follow(fan, me);
		follow(me, buddy);
		follow(buddy, me);
		JSONObject group = groupOf(me, buddy);
		talk(me, group, "第一条成就");
		talk(me, group, "第二条成就");

		MainActivity main = openMine(me);
		assertEquals("我自己", text(main, R.id.tv_headview_minefragment_nickname));
		// The nickname is checked at once, but the counts only after polling on the fans count.
		waitFor("counts", () -> "2".equals(text(main, R.id.tv_headview_minefragment_fans_counts)));
		assertEquals("2", text(main, R.id.tv_headview_minefragment_eyes_on_counts));
		assertEquals("1", text(main, R.id.tv_headview_minefragment_watch_counts));

		ListView list = ((PullToRefreshListView) main.findViewById(R.id.listview_minefragment)).getRefreshableView();
		View newest = FocusFragmentTest.waitForRow(list, "第二条成就");
		View older = FocusFragmentTest.waitForRow(list, "第一条成就");
		// The newest talk has to sit directly above the older one.
		assertEquals(list.indexOfChild(newest) + 1, list.indexOfChild(older));
		assertEquals("我自己", ((TextView) newest.findViewById(R.id.tv_item_of_talk_nickname)).getText());
		// The cheer button is hidden on talks the user wrote.
		assertEquals(View.GONE, newest.findViewById(R.id.btn_come_on_item_talks).getVisibility());
	}

	@Test
	public void withNothingYetItSaysSoAndTheHeaderOpensEachScreen() throws Exception {
		MainActivity main = openMine(newUser("新人"));
		waitFor("empty", () -> main.findViewById(R.id.tv_fgt_mine_empty_text) != null);
		assertEquals(main.getString(R.string.empty_default_mine), text(main, R.id.tv_fgt_mine_empty_text));
		assertEquals("0", text(main, R.id.tv_headview_minefragment_fans_counts));

		// ids and screens pair up by index. The three friend-list entries each open
		// FriendsActivity.
		int[] ids = {R.id.img_minefragment_set, R.id.ly_minefragment_attent, R.id.ly_minefragment_fans,
				R.id.ly_minefragment_buddys, R.id.ly_minefragment_icon, R.id.img_headview_minefragment_icon};
		Class<?>[] screens = {SettingsActivity.class, FriendsActivity.class, FriendsActivity.class,
				FriendsActivity.class, ModifyUserInfoActivity.class, ViewImageActivity.class};
		for (int i = 0; i < ids.length; i++) {
			click(main, ids[i]);
			Intent started = shadowOf(main).getNextStartedActivity();
			// getNextStartedActivity takes each intent off the queue, so every click is matched
			// only with the screen it started.
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void aReloadAfterAPauseRunsAndPagesPastAnEarlierEnd() throws Exception {
		JSONObject me = newUser("常晒"), buddy = newUser("伙伴");
		JSONObject group = groupOf(me, buddy);
		talk(me, group, "第0条");
		MainActivity main = openMine(me);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.listview_minefragment)).getRefreshableView();
		FocusFragmentTest.waitForRow(list, "第0条"); // the only one: the end is reached
		// Eleven talks are posted after the first load reached the end, and paging has to find
		// both the newest and the oldest.
		for (int i = 1; i <= 11; i++) {
			talk(me, group, "第" + i + "条");
		}
		FocusFragmentTest.flushPausedMidway(main);
		FocusFragmentTest.scrollUntil(list, "第11条");
		FocusFragmentTest.scrollUntil(list, "第0条");
	}
}

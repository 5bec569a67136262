/*
 * Drives the ranking screen opened from the home header's popularity count, which has an all-users
 * tab ranked by cheers and a buddies tab. Tests seed talks, praises and two-way follows through
 * the API, open the screen, and then find each tab's list through the fragment manager, because
 * both fragments use the same list id. The tests cover the ranking and a tap on a row, the empty
 * buddies tab, and a pause while the buddies request is in flight.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ecloud.pulltozoomview.PullToZoomListViewEx;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.fragment.AllUserTopFragment;
import com.lannovia.tuoba.fragment.BuddysTopFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TopUserListActivityTest extends TuobaTestBase {

	@Test
	public void ranksEveryoneByCheersAndMyBuddiesOnTheirTab() throws Exception {
		JSONObject me = newUser("阿强"), star = newUser("星星"), buddy = newUser("阿伟");
		// star and me join the same title so that star has a group to post in.
		api("matchuser/create", "token", star.getString("token"), "title_id", "201");
		api("matchuser/create", "token", me.getString("token"), "title_id", "201");
		String group = api("group/myGroups", "token", star.getString("token"), "type", "1").getJSONObject("data")
				.getJSONArray("groups").getJSONObject(0).getString("group_id");
		String speak = api("speak/create", "token", star.getString("token"), "groupId", group, "context", "五公里",
				"operation", "1").getJSONObject("data").getString("speak_id");
		// Two praises on star's talk put star at the top of the overall ranking.
		api("speakpraise/create", "token", me.getString("token"), "speak_id", speak);
		api("speakpraise/create", "token", buddy.getString("token"), "speak_id", speak);
		// The tests make two users buddies by having each follow the other.
		api("attentionuser/createOrdelete", "token", me.getString("token"), "attent_user", buddy.getString("id"));
		api("attentionuser/createOrdelete", "token", buddy.getString("token"), "attent_user", me.getString("id"));

		TopUserListActivity screen = open(login(me)).get();
		ListView all = list(screen, AllUserTopFragment.class);
		waitFor("ranking", () -> all.getChildCount() > 0 && shows(all.getChildAt(0), "星星"));
		// Rank "1" and "2次加油" are matched as text in the top row, so the count includes both
		// praises.
		assertTrue(shows(all.getChildAt(0), "1") && shows(all.getChildAt(0), "2次加油"));
		View top = all.getChildAt(0);
		// As on the cheer list, a tap opens the user's page with a TalkBean whose talker id is
		// that user's.
		all.performItemClick(top, all.getPositionForView(top), 0);
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserPersonalActivityVersion2.class.getName(), page.getComponent().getClassName());
		assertEquals(star.getString("id"), ((TalkBean) page.getParcelableExtra("TalkBean")).getTalkerId());

		// The tab is found by its label, searched through the tab strip's views.
		find(screen.findViewById(R.id.tabs_top_user), "伙伴排行").performClick();
		ListView buddies = list(screen, BuddysTopFragment.class);
		waitFor("buddies", () -> buddies.getChildCount() > 0 && shows(buddies, "阿伟"));
		// star is ranked overall but is no buddy, so the buddies tab leaves star out.
		assertFalse(shows(buddies, "星星"));
	}

	@Test
	public void saysSoWhenIHaveNoBuddies() throws Exception {
		// A new user with no follows gets the empty text on the buddies tab.
		TopUserListActivity screen = open(login(newUser("独行侠"))).get();
		find(screen.findViewById(R.id.tabs_top_user), "伙伴排行").performClick();
		ListView buddies = list(screen, BuddysTopFragment.class);
		waitFor("empty text", () -> shows(buddies, "你还没有伙伴"));
	}

	@Test
	public void aPauseWhileMyBuddiesLoadLoadsThemOnReturn() throws Exception {
		JSONObject me = newUser("急性子"), buddy = newUser("阿杰");
		follow(me, buddy);
		follow(buddy, me);
		ActivityController<TopUserListActivity> screen = open(login(me));
		ListView all = list(screen.get(), AllUserTopFragment.class);
		// Waiting for the all-users list first means that request is done before the tab switch.
		waitFor("ranking", () -> shows(all, "阿杰"));
		find(screen.get().findViewById(R.id.tabs_top_user), "伙伴排行").performClick(); // its request goes out
		screen.pause(); // e.g. a call comes in
		// getLatestDialog must not be null here, so some dialog was shown for a request.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		screen.resume();
		ListView buddies = list(screen.get(), BuddysTopFragment.class);
		// The buddies list still fills after resume, so a request caught by the pause is not lost.
		waitFor("buddies", () -> shows(buddies, "阿杰"));
	}

	/**
	 * Taps the popularity count in the home header, checks the intent names TopUserListActivity,
	 * and builds that screen with setup; the controller is returned so a test can pause and resume
	 * it.
	 */
	private static ActivityController<TopUserListActivity> open(MainActivity main) {
		PullToZoomListViewEx home = (PullToZoomListViewEx) main.findViewById(R.id.list_ease_conversations);
		home.getHeaderView().findViewById(R.id.tv_home_guys).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TopUserListActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TopUserListActivity.class, intent).setup();
	}

	private static ListView list(TopUserListActivity screen, Class<? extends Fragment> page) {
		// Idles the main looper so pending fragment transactions have run before the fragments are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return ((PullToRefreshListView) f.getView().findViewById(R.id.listview_frg_nearest)).getRefreshableView();
			}
		}
		// Reached only when no fragment of the given class is attached.
		throw new AssertionError("no " + page.getSimpleName());
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals text; it returns null if
	 * there is none, so a caller's performClick would then throw.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		// The instanceof check in the loop condition ends the search at once for a leaf view.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

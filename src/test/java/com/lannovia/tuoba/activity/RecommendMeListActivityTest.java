/*
 * Drives the screen listing who cheered the logged-in user's talks, which is opened by tapping the
 * cheer count in the home header. Each test seeds users, a shared group, a talk and its praises
 * through the API, logs in, and then polls until the list fills, because rows arrive from network
 * replies. talkOf and cheer build that server state, and open walks from the main screen to this
 * one. The tests cover a row opening the cheerer's page, paging ten cheers per request, a pause
 * before the first page arrives, and the empty list.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ecloud.pulltozoomview.PullToZoomListViewEx;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.bean.TalkBean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class RecommendMeListActivityTest extends TuobaTestBase {

	@Test
	public void listsWhoCheeredMeAndARowOpensTheirPage() throws Exception {
		JSONObject me = newUser("阿强"), fan = newUser("阿珍");
		// The fan's target is set so the row can be checked for both the cheerer's nick and their
		// goal.
		api("checktoken/editUserTarget", "token", fan.getString("token"), "targetContent", "坚持跑步");
		cheer(talkOf(me, fan), fan);
		RecommendMeListActivity screen = open(login(me));
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview_frg_nearest)).getRefreshableView();
		// Both texts must show before the test goes on, so the row carries the cheerer's nick and
		// target together.
		waitFor("cheerer", () -> rowShows(list, "阿珍") && rowShows(list, "坚持跑步"));
		// The header count is the total of praises received, here one.
		assertEquals("1次加油", ((TextView) screen.findViewById(R.id.tv_common_head_operate)).getText().toString());

		// Idling the main looper lets the list lay out its rows before getChildAt reads them.
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0); // the only row; a tap reports its list position
		assertTrue(shows(row, "阿珍"));
		// The row's list position, not a fixed 0, is passed, because the activity looks up the
		// tapped bean by that position.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserPersonalActivityVersion2.class.getName(), page.getComponent().getClassName());
		// The started page gets the cheerer as a TalkBean extra whose talker id is the fan's id.
		assertEquals(fan.getString("id"), ((TalkBean) page.getParcelableExtra("TalkBean")).getTalkerId());
		// The adapter's item at the tapped position is the same talker, so the stored item and the
		// one passed on agree.
		assertEquals(fan.getString("id"), ((TalkBean) list.getItemAtPosition(list.getPositionForView(row))).getTalkerId());
	}

	@Test
	public void loadsTenAtATimeUntilTheLastPage() throws Exception {
		JSONObject me = newUser("阿强"), mate = newUser("阿伟");
		String speak = talkOf(me, mate);
		// Eleven distinct fans give one cheer more than a page of ten, so exactly one extra load
		// is needed.
		for (int i = 1; i <= 11; i++) {
			cheer(speak, newUser("粉丝" + i));
		}
		RecommendMeListActivity screen = open(login(me));
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview_frg_nearest)).getRefreshableView();
		// While more remain, the first page ends in a "加载更多" footer row.
		waitFor("first page", () -> rowShows(list, "加载更多"));
		assertTrue(rowShows(list, "粉丝2"));
		// 粉丝2 is on the first page but 粉丝1 is not, so the earliest cheer falls to the second page.
		assertFalse(rowShows(list, "粉丝1"));

		// Selecting the last row and then sending the listener an idle scroll state plays a user
		// stopping at the bottom, which asks for the next page.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// After the second page, which holds one cheer, the footer reads "已经到底啦".
		waitFor("last page", () -> rowShows(list, "已经到底啦"));
		assertTrue(rowShows(list, "粉丝1"));
		// The header counts all 11 cheers, not only the ten on the first page.
		assertEquals("11次加油", ((TextView) screen.findViewById(R.id.tv_common_head_operate)).getText().toString());
	}

	@Test
	public void leavingBeforeThePageArrivesStillLetsItLoadOnReturn() throws Exception {
		JSONObject me = newUser("阿强"), fan = newUser("阿珍");
		cheer(talkOf(me, fan), fan);
		MainActivity main = login(me);
		PullToZoomListViewEx home = (PullToZoomListViewEx) main.findViewById(R.id.list_ease_conversations);
		home.getHeaderView().findViewById(R.id.tv_home_recommmends).performClick();
		ActivityController<RecommendMeListActivity> screen = Robolectric.buildActivity(RecommendMeListActivity.class,
				shadowOf(main).getNextStartedActivity()).create().start().resume(); // nothing delivered yet
		// Pausing before the looper idles means the first reply is handled while the screen is
		// paused.
		screen.pause();
		shadowOf(Looper.getMainLooper()).idle();
		// getLatestDialog returns null if no dialog was ever shown, so this line also requires
		// that a dialog was created for the request.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		screen.resume();
		ListView list = ((PullToRefreshListView) screen.get().findViewById(R.id.listview_frg_nearest)).getRefreshableView();
		// After resume, an idle scroll state asks for the page again, and the cheerer must then
		// appear.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("cheerer", () -> rowShows(list, "阿珍"));
	}

	@Test
	public void saysSoWhenNobodyCheeredYet() throws Exception {
		// A new user with no talks gets the empty text in place of rows and a count of zero.
		RecommendMeListActivity screen = open(login(newUser("阿强")));
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview_frg_nearest)).getRefreshableView();
		waitFor("empty text", () -> rowShows(list, "还没有人为你加油"));
		assertEquals("0次加油", ((TextView) screen.findViewById(R.id.tv_common_head_operate)).getText().toString());
	}

	/**
	 * Reaches the screen the way a user does, by tapping the cheer count in the home list's
	 * header.
	 */
	private static RecommendMeListActivity open(MainActivity main) {
		PullToZoomListViewEx home = (PullToZoomListViewEx) main.findViewById(R.id.list_ease_conversations);
		home.getHeaderView().findViewById(R.id.tv_home_recommmends).performClick();
		return next(main, RecommendMeListActivity.class);
	}

	/** A talk of {@code me} in a group made with {@code mate}. */
	private static String talkOf(JSONObject me, JSONObject mate) throws Exception {
		// Both users ask for the same title id; the group is read from me's groups afterwards, so
		// both calls must come first.
		api("matchuser/create", "token", me.getString("token"), "title_id", "201");
		api("matchuser/create", "token", mate.getString("token"), "title_id", "201");
		// Takes the group id from the first entry of me's type-1 groups.
		String group = api("group/myGroups", "token", me.getString("token"), "type", "1").getJSONObject("data")
				.getJSONArray("groups").getJSONObject(0).getString("group_id");
		// Posts a talk in that group and returns its speak_id, which cheer then praises.
		return api("speak/create", "token", me.getString("token"), "groupId", group, "context", "早睡",
				"operation", "1").getJSONObject("data").getString("speak_id");
	}

	private static void cheer(String speak, JSONObject fan) throws Exception {
		// Praises the talk as fan, which puts fan among the talk owner's cheerers.
		api("speakpraise/create", "token", fan.getString("token"), "speak_id", speak);
	}
}

/*
 * Robolectric tests that drive the focus tab of MainActivity, with its hot page and its recent
 * page, against a backend that the base class reaches through api. Each test makes new users, a
 * group and talks through api calls. It then logs in, opens a page and finds rows by the text of
 * their talk. Because the screens get their data in the background, most checks poll through
 * waitFor, and the main looper is idled by hand so that posted UI work runs. The public static
 * helpers here are also used by MineFragmentTest and ReminderTest. A test that stops the server
 * starts it again on the same port in a finally block, so later tests can still reach it.
 */
package com.lannovia.tuoba.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.activity.MainActivity;
import com.lannovia.tuoba.activity.UserPersonalActivityVersion2;
import com.lannovia.tuoba.activity.ViewImageActivity;
import com.lannovia.tuoba.bean.TalkBean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;

/** Hot and recent talks; the other test classes share its fixtures. A tall screen lays out every row. */
@Config(qualifiers = "w360dp-h3000dp")
public class FocusFragmentTest extends TuobaTestBase {

	/** The talker's newest talk as the viewer's app reads it. */
	public static JSONObject latestTalk(JSONObject viewer, JSONObject talker) throws Exception {
		// Asks for the talker's list with the viewer's token, with begin 0 and size 1, so the
		// result is the first element of the "speaks" array. If that array is empty,
		// getJSONObject(0) throws a JSONException.
		return api("speak/privateList", "token", viewer.getString("token"), "other_user", talker.getString("id"),
				"begin", "0", "size", "1").getJSONObject("data").getJSONArray("speaks").getJSONObject(0);
	}

	/** The laid-out talk row showing this text, or null. */
	public static View row(ListView list, String text) {
		// Only the children that are laid out now are scanned, not the adapter's items. A row
		// scrolled off screen therefore gives null, and the tall screen in @Config keeps every row
		// in view.
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children without an expand_text_view, such as headers or an end marker, fail this
			// lookup and are skipped by the null check below.
			ViewGroup content = (ViewGroup) list.getChildAt(i).findViewById(R.id.expand_text_view);
			if (content != null && text.equals(((TextView) content.getChildAt(0)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	public static View waitForRow(ListView list, String text) {
		// Polls until the row is laid out, then looks it up again so that the caller gets the view
		// present after the wait.
		waitFor("row " + text, () -> row(list, text) != null);
		return row(list, text);
	}

	/** A tap a second after any earlier one (the screens drop taps closer than 800 ms). */
	public static void tap(View v) {
		// The base class's pause runs before the click, so two taps in a row keep the gap that the
		// screens need.
		pause();
		v.performClick();
		// Idling afterwards runs the work the click posted before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row's cheer button and waits for its new state, through its one-second fill. */
	public static void cheer(View row, String expected) {
		Button button = (Button) row.findViewById(R.id.btn_come_on_item_talks);
		button.performClick();
		waitFor("cheer " + expected, () -> {
			// Each poll moves the looper clock on by 100 ms. The one-second fill therefore
			// finishes after about ten polls, and the text is read only after time has advanced.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return expected.equals(button.getText().toString());
		});
	}

	/** Scrolls the cheered row off screen and keeps it away until the backend has the cheer. */
	public static void scrollAwayTillCheered(ListView list, String text, JSONObject me, JSONObject talker)
			throws Exception {
		// Selecting the last item pushes the cheered row out of the laid-out children. The
		// assertNull holds only when the list is taller than the screen, which is why the caller
		// runs at h640dp.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(row(list, text));
		// Two seconds of looper time run the cheer's pending UI work while the row is away. The
		// backend is then polled until praise_num is 1, meaning this cheer is the talk's first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor("cheer answered", () -> latestTalk(me, talker).getInt("praise_num") == 1);
		Thread.sleep(500); // its answer reaches the app while the row is away
		// Makes a tap right after this helper keep the gap the screens require.
		pause();
	}

	/** Stops at the list's end (asking for the next page) until it shows the text. */
	public static void scrollUntil(ListView list, String text) {
		waitFor("list shows " + text, () -> {
			// Each poll scrolls to the last item and calls the list's scroll listener by hand with
			// SCROLL_STATE_IDLE, the stop at the end that asks for the next page.
			list.setSelection(list.getCount() - 1);
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			// shows checks the whole list, so non-row text such as the end marker "已经到底啦" can also
			// be waited for.
			return shows(list, text);
		});
	}

	/** New talks announced; the screen pauses before the lists have reloaded, then resumes. */
	public static void flushPausedMidway(MainActivity main) {
		// sendBroadcastSync runs the registered receivers on this thread before it returns. The
		// broadcast is therefore handled before callActivityOnPause and before the looper is
		// idled.
		LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("action_flush_talks"));
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(main);
		shadowOf(Looper.getMainLooper()).idle();
		// This relies on some dialog having been shown, because ShadowDialog.getLatestDialog gives
		// null when none has been.
		assertFalse("loading dialog left open", ShadowDialog.getLatestDialog().isShowing());
		instrumentation.callActivityOnResume(main);
	}

	/** A finger pulling the list down from its top and letting go. */
	private static void pullDown(View v) {
		// The gesture is a down at y=100, then fifty moves 20 px and 10 ms apart ending at y=1100
		// at t+500, then an up at t+600. That makes a 1000 px drag.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int i = 1; i <= 50; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 100 + i * 20, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 1100, 0));
	}

	/** Logs in and opens the focus tab on its page 0 (热门) or 1 (最近). */
	private static PullToRefreshListView openFocus(JSONObject me, int page) throws Exception {
		MainActivity main = login(me);
		click(main, R.id.tv_main_tab_focus);
		// The focus fragment is found by its tag once the tab has been clicked. The tabs' first
		// child holds one view per page, and the page is clicked by its index.
		FocusFragment focus = (FocusFragment) main.getSupportFragmentManager().findFragmentByTag("fgt_focus");
		ViewGroup tabs = (ViewGroup) focus.getView().findViewById(R.id.tabs);
		((ViewGroup) tabs.getChildAt(0)).getChildAt(page).performClick();
		// A Callable fetches the page fragment again on every poll, because the fragment or its
		// view may not exist right after the click.
		Callable<Fragment> shown = () -> page == 0 ? focus.getHotestFgt() : focus.getNearestFgt();
		waitFor("page " + page, () -> shown.call() != null && shown.call().getView() != null);
		// Both pages use the same list id, so one lookup serves either page.
		return (PullToRefreshListView) shown.call().getView().findViewById(R.id.listview_frg_nearest);
	}

	@Test
	public void hotTalksPutTheMostCheeredFirstAndACheerSticks() throws Exception {
		JSONObject b = newUser("小热"), c = newUser("小冷"), me = newUser("观众");
		JSONObject group = groupOf(b, c);
		String hot = talk(b, group, "热门成就");
		String cold = talk(b, group, "冷门成就");
		// The other member cheers the earlier talk through the api, so when the page loads, "热门成就"
		// has one cheer and "冷门成就" has none.
		api("speakpraise/create", "token", c.getString("token"), "speak_id", hot);

		ListView list = openFocus(me, 0).getRefreshableView();
		waitForRow(list, "冷门成就");
		// indexOfChild follows the order on screen, so a smaller index means the row sits higher.
		assertTrue(list.indexOfChild(row(list, "热门成就")) < list.indexOfChild(row(list, "冷门成就")));
		cheer(row(list, "冷门成就"), "已加油");
		assertEquals("1", ((TextView) row(list, "冷门成就").findViewById(R.id.tv_item_of_talk_recommend_times)).getText());
		// "冷门成就" was posted second, so latestTalk returns it. Its praise_num of 1 shows that the
		// viewer's tap reached the backend.
		assertEquals(cold, latestTalk(me, b).getString("id"));
		assertEquals(1, latestTalk(me, b).getInt("praise_num"));
	}

	@Test
	public void aSecondCheerIsRefusedWithTheServersMessage() throws Exception {
		JSONObject b = newUser("小B"), c = newUser("小C"), me = newUser("观众2");
		String id = talk(b, groupOf(b, c), "已经加过油");
		ListView list = openFocus(me, 0).getRefreshableView();
		waitForRow(list, "已经加过油");
		// The row was loaded before this cheer, so it still offers "加油" and the tap below sends a
		// second cheer.
		api("speakpraise/create", "token", me.getString("token"), "speak_id", id); // cheered elsewhere meanwhile

		Button button = (Button) row(list, "已经加过油").findViewById(R.id.btn_come_on_item_talks);
		button.performClick();
		// This is checked right after the click, before any looper idle, so the button is blocked
		// while the request is out.
		assertFalse("no second tap while it runs", button.isClickable());
		waitForToast("你已经为TA加过油了");
		// After the refusal the button goes back to "加油" and can be clicked again.
		assertEquals("加油", button.getText());
		assertTrue(button.isClickable());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void aRecentCheerSticksWhenItsRowIsScrolledAwayMeanwhile() throws Exception {
		JSONObject b = newUser("滚动"), c = newUser("同伴"), me = newUser("划走");
		JSONObject group = groupOf(b, c);
		for (int i = 1; i <= 10; i++) {
			talk(b, group, "成就" + i);
		}
		ListView list = openFocus(me, 1).getRefreshableView();
		// "成就10" is the last talk posted and is waited for first. Its cheer is tapped directly,
		// without tap's pause.
		waitForRow(list, "成就10").findViewById(R.id.btn_come_on_item_talks).performClick();
		scrollAwayTillCheered(list, "成就10", me, b);

		// Scrolling back lays the row out again. The wait then requires that the new row shows
		// "已加油" and a count of 1, taken from the answer that arrived while the row was away.
		list.setSelection(0);
		waitFor("row shows the cheer", () -> row(list, "成就10") != null
				&& "已加油".equals(((Button) row(list, "成就10").findViewById(R.id.btn_come_on_item_talks)).getText().toString()));
		assertEquals("1", ((TextView) row(list, "成就10").findViewById(R.id.tv_item_of_talk_recommend_times)).getText());
	}

	@Test
	public void aRowOpensTheTalkersPageAndThePicture() throws Exception {
		JSONObject b = newUser("有图"), me = newUser("看图");
		JSONObject group = groupOf(b, me);
		// Only the URL that is passed on is checked below, not whether an image loads from it.
		String pic = server.url() + "/upload/none.png";
		talk(b, group, "带图的成就", pic);
		talk(me, group, "我自己的成就");
		ListView list = openFocus(me, 0).getRefreshableView();
		MainActivity main = (MainActivity) list.getContext();

		waitForRow(list, "带图的成就").findViewById(R.id.img_item_of_talk_icon).performClick();
		// getNextStartedActivity takes the intent off the queue, so each later call sees only the
		// activities started since.
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(UserPersonalActivityVersion2.class.getName(), profile.getComponent().getClassName());
		// The profile intent carries a TalkBean parcelable under "TalkBean", and its talker id
		// must be b's.
		assertEquals(b.getString("id"), profile.<TalkBean>getParcelableExtra("TalkBean").getTalkerId());
		row(list, "带图的成就").findViewById(R.id.img_item_of_talk_pic).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewImageActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(pic, view.getStringExtra("picUrl"));

		waitForRow(list, "我自己的成就").findViewById(R.id.img_item_of_talk_icon).performClick();
		// Tapping your own icon starts no activity, and your own talk without a picture hides the
		// picture view.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(View.GONE, row(list, "我自己的成就").findViewById(R.id.img_item_of_talk_pic).getVisibility());
	}

	@Test
	public void recentTalksArePagedAndAPullBringsNewOnesToTheTop() throws Exception {
		JSONObject b = newUser("常发"), c = newUser("伙伴"), me = newUser("刷刷");
		JSONObject group = groupOf(b, c);
		// With eleven talks, the first load shows "第11条" down to "第2条", which is ten rows, and
		// leaves out "第1条". The oldest talk therefore appears only after the next page is asked
		// for below.
		for (int i = 1; i <= 11; i++) {
			talk(b, group, "第" + i + "条");
		}
		PullToRefreshListView ptr = openFocus(me, 1);
		ListView list = ptr.getRefreshableView();
		waitForRow(list, "第2条");
		assertTrue(list.indexOfChild(row(list, "第11条")) < list.indexOfChild(row(list, "第2条")));
		assertNull(row(list, "第1条"));

		list.setSelection(list.getCount() - 1);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForRow(list, "第1条");

		talk(b, group, "刚刚发的");
		// The list goes back to its top before the pull, so the drag starts at the head of the
		// list.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		pullDown(ptr);
		waitForRow(list, "刚刚发的");
		// The new talk has to sit directly above "第11条", one index lower, rather than replacing
		// the list.
		assertEquals(list.indexOfChild(row(list, "第11条")) - 1, list.indexOfChild(row(list, "刚刚发的")));
		// A successful pull also has to clear the refresh indicator.
		assertFalse(ptr.isRefreshing());
	}

	@Test
	public void afterTheScreenTurnsANewTalkStillReachesBothPages() throws Exception {
		JSONObject b = newUser("转屏"), c = newUser("伙伴3"), me = newUser("看客");
		JSONObject group = groupOf(b, c);
		talk(b, group, "转屏前");
		// The activity is built from the login intent and set up, then recreate() rebuilds it the
		// way a screen rotation does.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, login(me).getIntent())
				.setup();
		click(screen.get(), R.id.tv_main_tab_focus);
		MainActivity main = screen.recreate().get();
		ViewGroup pager = (ViewGroup) main.getSupportFragmentManager().findFragmentByTag("fgt_focus").getView()
				.findViewById(R.id.pager);
		// Pager child 0 is the hot page and child 1 is the recent page. android.R.id.list finds
		// the inner ListView inside each pull-to-refresh view.
		ListView hot = (ListView) pager.getChildAt(0).findViewById(android.R.id.list);
		ListView recent = (ListView) pager.getChildAt(1).findViewById(android.R.id.list);
		waitFor("hot page", () -> rowShows(hot, "转屏前"));

		talk(b, group, "转屏后");
		// This is the asynchronous send: LocalBroadcastManager delivers it through the main
		// looper, which runs while waitFor polls.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("action_flush_talks"));
		waitFor("new talk on both pages", () -> rowShows(hot, "转屏后") && rowShows(recent, "转屏后"));
	}

	/**
	 * Finds the hot page's inner list through the focus fragment on the recent list's activity,
	 * and returns the two lists with the hot one first.
	 */
	private static ListView[] hotAndRecent(ListView recent) {
		FocusFragment focus = (FocusFragment) ((MainActivity) recent.getContext()).getSupportFragmentManager()
				.findFragmentByTag("fgt_focus");
		return new ListView[] {((PullToRefreshListView) focus.getHotestFgt().getView()
				.findViewById(R.id.listview_frg_nearest)).getRefreshableView(), recent};
	}

	@Test
	public void reloadsRunAfterAPauseAndDuringALoadAndPagePastAnEarlierEnd() throws Exception {
		JSONObject b = newUser("连发"), c = newUser("搭档"), me = newUser("翻到底");
		JSONObject group = groupOf(b, c);
		// With a single talk, both lists reach the end marker "已经到底啦" before the new talks are
		// posted.
		talk(b, group, "第0条");
		ListView recent = openFocus(me, 1).getRefreshableView();
		MainActivity main = (MainActivity) recent.getContext();
		ListView[] lists = hotAndRecent(recent);
		for (ListView list : lists) {
			scrollUntil(list, "已经到底啦");
		}
		for (int i = 1; i <= 12; i++) {
			talk(b, group, "第" + i + "条");
		}
		// Reloads with the activity paused partway through, then pulls each list. A list's
		// parent's parent is its PullToRefreshListView.
		flushPausedMidway(main);
		for (ListView list : lists) {
			pullDown((View) list.getParent().getParent());
			waitForRow(list, "第12条");
			list.setSelection(list.getCount() - 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (ListView list : lists) { // the next pages are on their way as the lists reload
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		// This flush arrives while the page requests started just above are still pending.
		LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("action_flush_talks"));
		for (ListView list : lists) {
			// Each list has to reload from the top, showing "第12条", and then page down to "第1条",
			// even though it had reached its end before the new talks.
			waitFor("reloaded from the top", () -> rowShows(list, "第12条"));
			scrollUntil(list, "第1条");
		}
	}

	@Test
	public void aPullThatFailsEndsItsRefresh() throws Exception {
		ListView recent = openFocus(newUser("断网了"), 1).getRefreshableView();
		ListView[] lists = hotAndRecent(recent);
		for (ListView list : lists) {
			// Waits until each adapter has an item, so the first loads are done before the server
			// stops.
			waitFor("loaded", () -> list.getAdapter().getCount() > 0);
		}
		// The port is kept so the restarted server answers at the same address.
		int port = new URL(server.url()).getPort();
		server.stop();
		try {
			for (ListView list : lists) {
				PullToRefreshListView ptr = (PullToRefreshListView) list.getParent().getParent();
				pullDown(ptr);
				// The pull has to start a refresh, and the failed request must then end it.
				assertTrue(ptr.isRefreshing());
				waitFor("the refresh ends", () -> !ptr.isRefreshing());
			}
		} finally {
			// Runs even when an assertion fails, so later tests find the server running again.
			server = BackendServer.start(port);
		}
	}
}

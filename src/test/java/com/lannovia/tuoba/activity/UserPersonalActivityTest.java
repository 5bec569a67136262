/*
 * Drives a user's personal page: header info, their talks, cheering a talk, and following. Most
 * tests seed a group and talks through the API, log in as a different user, and open the page by
 * tapping a talk's avatar on the focus tab. Row lookup, cheering and tapping come from
 * FocusFragmentTest's helpers. One test uses a normal-height screen and opens the page directly,
 * to cover a row scrolled out of view.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ecloud.pulltozoomview.PullToZoomListViewEx;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.fragment.FocusFragmentTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Someone's page, reached from a hot talk's avatar. A tall screen keeps every row laid out. */
@Config(qualifiers = "w360dp-h3000dp")
public class UserPersonalActivityTest extends TuobaTestBase {

	/**
	 * Taps the avatar on the hot talk with talkText, so the page that opens belongs to that talk's
	 * author.
	 */
	private static UserPersonalActivityVersion2 openPageOf(JSONObject me, String talkText) throws Exception {
		MainActivity main = login(me);
		click(main, R.id.tv_main_tab_focus);
		ListView hot = ((PullToRefreshListView) main.findViewById(R.id.listview_frg_nearest)).getRefreshableView();
		FocusFragmentTest.waitForRow(hot, talkText).findViewById(R.id.img_item_of_talk_icon).performClick();
		return next(main, UserPersonalActivityVersion2.class);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheirInfoAndTalksAndACheerSticks() throws Exception {
		JSONObject other = newUser("学霸"), mate = newUser("同学"), fan = newUser("粉丝"), me = newUser("访客");
		JSONObject group = groupOf(other, mate);
		String first = talk(other, group, "读完一本书");
		talk(other, group, "背了五十个单词");
		// The one praise on the first talk gives the header "加油1次".
		api("speakpraise/create", "token", mate.getString("token"), "speak_id", first);
		api("checktoken/editUserTarget", "token", other.getString("token"), "targetContent", "每天读书");
		// fan's follow is what gives the header "人气1".
		follow(fan, other);

		UserPersonalActivityVersion2 page = openPageOf(me, "背了五十个单词");
		View root = page.findViewById(R.id.listview_userPersonalActivity_version2);
		// The nick is asserted without waiting, so it must be set before any reply arrives; the
		// target below needs the reply.
		assertEquals("学霸", text(root, R.id.tv_userPersonalActivity_headview_nick));
		waitFor("info", () -> "每天读书".equals(text(root, R.id.tv_userPersonalActivity_headview_admonish)));
		assertEquals("加油1次", text(root, R.id.tv_userPersonalActivity_headview_recommmends));
		assertEquals("人气1", text(root, R.id.tv_userPersonalActivity_headview_guys));
		// The visitor does not follow this user, so the button offers "关注".
		assertEquals("关注", text(root, R.id.tv_userPersonalActivity_headview_foucs));

		ListView list = ((PullToZoomListViewEx) root).getPullRootView();
		View newest = FocusFragmentTest.waitForRow(list, "背了五十个单词");
		// The newer talk's row sits directly above the older one, so talks run newest first.
		assertEquals(list.indexOfChild(newest) + 1, list.indexOfChild(FocusFragmentTest.waitForRow(list, "读完一本书")));

		// cheer taps the row's button and waits for "已加油"; the row count and the server's
		// praise_num must then both be 1.
		FocusFragmentTest.cheer(newest, "已加油");
		assertEquals("1", text(newest, R.id.tv_item_of_talk_recommend_times));
		assertEquals(1, FocusFragmentTest.latestTalk(me, other).getInt("praise_num"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void aCheerGoesOutOnceAndSticksWhenItsRowIsScrolledAway() throws Exception {
		JSONObject other = newUser("多产"), mate = newUser("队友"), me = newUser("路人");
		JSONObject group = groupOf(other, mate);
		for (int i = 1; i <= 8; i++) {
			talk(other, group, "第" + i + "天");
		}
		// The page is opened directly with a TalkBean carrying only the talker id and nick.
		TalkBean who = new TalkBean();
		who.setTalkerId(other.getString("id"));
		who.setNickName("多产");
		UserPersonalActivityVersion2 page = Robolectric.buildActivity(UserPersonalActivityVersion2.class,
				new Intent(login(me), UserPersonalActivityVersion2.class).putExtra("TalkBean", who)).setup().get();
		ListView list = ((PullToZoomListViewEx) page.findViewById(R.id.listview_userPersonalActivity_version2)).getPullRootView();
		// getCount includes header views, so a count above eight means all eight talks are in.
		waitFor("talks", () -> list.getCount() > 8);
		// Scrolls past position 0 so the newest talk comes into view.
		list.setSelection(1);
		Button button = (Button) FocusFragmentTest.waitForRow(list, "第8天").findViewById(R.id.btn_come_on_item_talks);
		button.performClick();
		// While its request runs the button is not clickable, so a second tap cannot send a second
		// praise.
		assertFalse("no second tap while it runs", button.isClickable());

		// The row is moved out of view while the praise completes; afterwards it must still show
		// the cheer when scrolled back.
		FocusFragmentTest.scrollAwayTillCheered(list, "第8天", me, other);
		list.setSelection(1);
		// row can be null until the list lays that talk out again, hence the null check.
		waitFor("row shows the cheer", () -> FocusFragmentTest.row(list, "第8天") != null
				&& "已加油".equals(text(FocusFragmentTest.row(list, "第8天"), R.id.btn_come_on_item_talks)));
		// A count of 1 shows the praise went out once.
		assertEquals("1", text(FocusFragmentTest.row(list, "第8天"), R.id.tv_item_of_talk_recommend_times));
	}

	@Test
	public void followsAndUnfollows() throws Exception {
		JSONObject other = newUser("被关注"), mate = newUser("同组"), me = newUser("关注者");
		talk(other, groupOf(other, mate), "关注我吧");
		UserPersonalActivityVersion2 page = openPageOf(me, "关注我吧");
		TextView follow = (TextView) page.findViewById(R.id.tv_userPersonalActivity_headview_foucs);

		// The first tap follows; the label turns to "取消关注" and the server's list holds this user.
		FocusFragmentTest.tap(follow);
		waitForToast("关注成功");
		assertEquals("取消关注", follow.getText());
		assertEquals(other.getString("id"), followingOf(me).getJSONObject(0).getString("attent_user"));
		FocusFragmentTest.tap(follow);
		waitForToast("已取消关注");
		assertEquals("关注", follow.getText());
		// The second tap unfollows and empties me's following list.
		assertEquals(0, followingOf(me).length());
	}

	/**
	 * Reads up to the first ten users that user follows, which is more than any test here follows.
	 */
	private static JSONArray followingOf(JSONObject user) throws Exception {
		return api("attentionuser/attentions", "token", user.getString("token"), "begin", "0", "size", "10")
				.getJSONObject("data").getJSONArray("attentionUsers");
	}
}

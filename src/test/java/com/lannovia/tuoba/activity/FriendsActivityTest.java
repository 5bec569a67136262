package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.fragment.AttentionUsersFragment;
import com.lannovia.tuoba.fragment.FansFragment;
import com.lannovia.tuoba.fragment.FriendsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FriendsActivityTest extends TuobaTestBase {

	/** From the start: log in, mine tab, the following count. */
	private static ActivityController<FriendsActivity> openFriends(JSONObject me) throws Exception {
		MainActivity main = login(me);
		click(main, R.id.tv_main_tab_mine);
		click(main, R.id.ly_minefragment_attent);
		// Robolectric does not build the started screen itself, so the captured intent is passed
		// to buildActivity and whatever the mine tab put into it reaches FriendsActivity.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FriendsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FriendsActivity.class, intent).setup();
	}

	/**
	 * All three fragments use the same list id, so the lookup is made in whichever fragment
	 * matches the class. If no fragment matches, the test fails with the class name.
	 */
	private static ListView listOf(FriendsActivity friends, Class<? extends Fragment> page) {
		for (Fragment f : friends.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return ((PullToRefreshListView) f.getView().findViewById(R.id.listview_frg_nearest)).getRefreshableView();
			}
		}
		throw new AssertionError(page.getSimpleName());
	}

	/** The nicks shown, in order, once the list has answered (its footer is there). */
	private static String nicks(ListView list) {
		waitFor("list answered", () -> list.getFooterViewsCount() > 0);
		StringBuilder sb = new StringBuilder();
		// Only attached child views are read, so the result is what is laid out on screen, not
		// every adapter item. Rows without a nickname view, such as the footer, are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView nick = (TextView) list.getChildAt(i).findViewById(R.id.tv_item_of_friends_list_nickname);
			if (nick != null) {
				sb.append(sb.length() > 0 ? "," : "").append(nick.getText());
			}
		}
		return sb.toString();
	}

	@Test
	public void listsBuddiesFollowingAndFansAndARowOpensThatPage() throws Exception {
		// me follows idol and buddy, and buddy and fan follow me. So buddy is the only mutual
		// follow and the sole entry of the first list, following holds buddy and idol, and fans
		// holds fan and buddy.
		JSONObject me = newUser("我"), idol = newUser("偶像"), fan = newUser("粉丝"), buddy = newUser("伙伴");
		follow(me, idol);
		follow(me, buddy);
		follow(buddy, me);
		follow(fan, me);
		// The buddy's talk is what the buddies row shows as its content line.
		talk(buddy, groupOf(buddy, fan), "伙伴的成就");

		FriendsActivity friends = openFriends(me).get();
		ListView buddies = listOf(friends, FriendsFragment.class);
		assertEquals("伙伴", nicks(buddies));
		assertEquals("伙伴的成就",
				((TextView) buddies.getChildAt(0).findViewById(R.id.tv_item_of_friends_list_content)).getText());
		assertEquals("伙伴,偶像", nicks(listOf(friends, AttentionUsersFragment.class)));
		ListView fans = listOf(friends, FansFragment.class);
		assertEquals("粉丝,伙伴", nicks(fans));

		View fanRow = fans.getChildAt(0);
		// Clicking the first fan row must open that user's page, carrying a TalkBean whose talker
		// id is the fan's id.
		fans.performItemClick(fanRow, fans.getPositionForView(fanRow), 0);
		Intent page = shadowOf(friends).getNextStartedActivity();
		assertEquals(UserPersonalActivityVersion2.class.getName(), page.getComponent().getClassName());
		assertEquals(fan.getString("id"), page.<TalkBean>getParcelableExtra("TalkBean").getTalkerId());
	}

	@Test
	public void withNoOneEachListSaysSo() throws Exception {
		FriendsActivity friends = openFriends(newUser("孤单")).get();
		assertEquals(friends.getString(R.string.empty_friends), emptyText(listOf(friends, FriendsFragment.class)));
		assertEquals(friends.getString(R.string.empty_attent_users),
				emptyText(listOf(friends, AttentionUsersFragment.class)));
		assertEquals(friends.getString(R.string.empty_fans), emptyText(listOf(friends, FansFragment.class)));
	}

	@Test
	public void aScrollToTheEndLoadsTheNextPageAlsoAfterAPause() throws Exception {
		JSONObject me = newUser("人缘好");
		// Eleven mutual follows make every list reach 11 items, and the waits below treat that
		// count as the sign that a further page was loaded.
		for (int i = 1; i <= 11; i++) {
			JSONObject other = newUser("友" + i);
			follow(me, other);
			follow(other, me);
		}
		ActivityController<FriendsActivity> screen = openFriends(me);
		ListView buddies = listOf(screen.get(), FriendsFragment.class);
		ListView following = listOf(screen.get(), AttentionUsersFragment.class);
		ListView fans = listOf(screen.get(), FansFragment.class);
		// Each list's first load is awaited before any scroll, so the end-of-list triggers act on
		// filled lists.
		nicks(buddies);
		nicks(following);
		nicks(fans);
		scrollToEnd(following);
		scrollToEnd(fans);
		waitFor("second pages", () -> items(following) == 11 && items(fans) == 11);

		scrollToEnd(buddies); // its request goes out
		screen.pause(); // e.g. a call comes in
		// While the screen is paused, the latest dialog must not be showing. After resume, a
		// second scroll must still bring in the buddies' second page.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		screen.resume();
		scrollToEnd(buddies);
		waitFor("buddies' second page", () -> items(buddies) == 11);
	}

	/**
	 * setSelection moves to the last row and idling the main looper lets the list lay out. The
	 * scroll listener is then called by hand with the idle state, so its end-of-list check runs.
	 */
	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Footer views are subtracted so that a loading or end footer is not counted as an item.
	 */
	private static int items(ListView list) {
		return list.getCount() - list.getFooterViewsCount();
	}

	/**
	 * The empty-text view is looked up under the list view itself, after waiting until it has been
	 * added there.
	 */
	private static String emptyText(ListView list) {
		waitFor("empty view", () -> list.findViewById(R.id.tv_fgt_mine_empty_text) != null);
		return ((TextView) list.findViewById(R.id.tv_fgt_mine_empty_text)).getText().toString();
	}
}

package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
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

public class FriendsActivityTest extends TuobaTestBase {

	/** From the start: log in, mine tab, the following count. */
	private static FriendsActivity openFriends(JSONObject me) throws Exception {
		MainActivity main = login(me);
		click(main, R.id.tv_main_tab_mine);
		click(main, R.id.ly_minefragment_attent);
		return next(main, FriendsActivity.class);
	}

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
		JSONObject me = newUser("我"), idol = newUser("偶像"), fan = newUser("粉丝"), buddy = newUser("伙伴");
		follow(me, idol);
		follow(me, buddy);
		follow(buddy, me);
		follow(fan, me);
		talk(buddy, groupOf(buddy, fan), "伙伴的成就");

		FriendsActivity friends = openFriends(me);
		ListView buddies = listOf(friends, FriendsFragment.class);
		assertEquals("伙伴", nicks(buddies));
		assertEquals("伙伴的成就",
				((TextView) buddies.getChildAt(0).findViewById(R.id.tv_item_of_friends_list_content)).getText());
		assertEquals("伙伴,偶像", nicks(listOf(friends, AttentionUsersFragment.class)));
		ListView fans = listOf(friends, FansFragment.class);
		assertEquals("粉丝,伙伴", nicks(fans));

		View fanRow = fans.getChildAt(0);
		fans.performItemClick(fanRow, fans.getPositionForView(fanRow), 0);
		Intent page = shadowOf(friends).getNextStartedActivity();
		assertEquals(UserPersonalActivityVersion2.class.getName(), page.getComponent().getClassName());
		assertEquals(fan.getString("id"), page.<TalkBean>getParcelableExtra("TalkBean").getTalkerId());
	}

	@Test
	public void withNoOneEachListSaysSo() throws Exception {
		FriendsActivity friends = openFriends(newUser("孤单"));
		assertEquals(friends.getString(R.string.empty_friends), emptyText(listOf(friends, FriendsFragment.class)));
		assertEquals(friends.getString(R.string.empty_attent_users),
				emptyText(listOf(friends, AttentionUsersFragment.class)));
		assertEquals(friends.getString(R.string.empty_fans), emptyText(listOf(friends, FansFragment.class)));
	}

	private static String emptyText(ListView list) {
		waitFor("empty view", () -> list.findViewById(R.id.tv_fgt_mine_empty_text) != null);
		return ((TextView) list.findViewById(R.id.tv_fgt_mine_empty_text)).getText().toString();
	}
}

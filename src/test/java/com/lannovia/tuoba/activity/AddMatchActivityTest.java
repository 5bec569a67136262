/*
 * Exercises the match-request screen against the backend. The user logs in, opens the add-match
 * screen from home and picks a category; the screen closes on the server's acceptance toast. A
 * second account then asks with title_id 211 through the API, which forms a group. That group must
 * reach the home list, the local database and the second member's relay inbox. A second case
 * stores a bad token so the server refuses, and checks that the server's message is shown and the
 * screen stays open. homeNames reads the home list's group names, skipping header and footer rows.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.easeui.widget.EaseConversationList;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.bean.GroupBean;
import com.lannovia.tuoba.utils.SpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AddMatchActivityTest extends TuobaTestBase {

	@Test
	public void aSecondPersonAskingForTheSameCategoryFormsAGroupBothLearnOf() throws Exception {
		JSONObject me = newUser("小林"), other = newUser("小周");
		MainActivity main = login(me);
		click(main, R.id.img_add_match);
		AddMatchActivity match = next(main, AddMatchActivity.class);
		click(match, R.id.imgbtn_sport); // the sport menu fans out its categories
		// tv_sport turning INVISIBLE is the sign that the menu has opened, so the category button
		// below is tapped in its opened state.
		assertEquals(View.INVISIBLE, match.findViewById(R.id.tv_sport).getVisibility());
		click(match, R.id.jianshen_id);
		waitForToast("已提交，马上为你匹配小伙伴");
		// The screen finishes as soon as the request is accepted, before any partner is found.
		assertTrue(match.isFinishing());

		// The second account asks only now, while the first user sits on the home screen, so the
		// app must learn of the new group without any tap.
		api("matchuser/create", "token", other.getString("token"), "title_id", "211");
		// Both the home list and the local DB are awaited, so the assertions below can't read
		// either one before it is filled.
		waitFor("the group on home and in the local DB", () -> homeNames(main).contains("健身")
				&& !TuobaApplication.getInstance().getMyDao().getAllGroup().isEmpty());
		JSONObject info = api("group/myGroups", "token", me.getString("token"))
				.getJSONObject("data").getJSONArray("groups").getJSONObject(0);
		// Only one group exists, so get(0) is that group, and its local fields must equal the
		// server's group row.
		GroupBean row = TuobaApplication.getInstance().getMyDao().getAllGroup().get(0);
		assertEquals(info.getString("easemobId"), row.getEase_mob_groupId());
		assertEquals(info.getString("release_time"), row.getEndDate());
		assertEquals("211", row.getGroupCategory());

		// after=0 fetches all of the other user's messages; the last one is taken as the
		// group-creation event.
		JSONArray otherInbox = api("chat/poll", "user", other.getString("id"), "after", "0")
				.getJSONObject("data").getJSONArray("messages");
		JSONObject event = otherInbox.getJSONObject(otherInbox.length() - 1);
		assertEquals("action_cmd_create_group", event.getString("body"));
		assertEquals(info.getString("easemobId"), event.getJSONObject("attrs").getString("groupId"));
	}

	@Test
	public void aRefusedRequestShowsTheServersMessageAndKeepsTheScreen() throws Exception {
		MainActivity main = login(newUser("小吴"));
		// Overwriting the stored token makes the next match request fail on the server as an
		// expired login.
		SpUtils.put(main, "token_key", "expired");
		click(main, R.id.img_add_match);
		AddMatchActivity match = next(main, AddMatchActivity.class);
		click(match, R.id.imgbtn_daily);
		waitForToast("登录已过期，请重新登录");
		// Unlike an accepted request, a refusal leaves the screen open for another try.
		assertFalse(match.isFinishing());
	}

	/** The group names the home list shows. */
	private static List<String> homeNames(MainActivity main) {
		ListView list = ((EaseConversationList) main.findViewById(R.id.list_ease_conversations)).getPullRootView();
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<>();
		// The loop starts after the header rows and stops before the footer rows. For example, 1
		// header, 1 footer and an adapter count of 4 read rows 1 and 2.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			View row = adapter.getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.tv_ease_conversation_name)).getText().toString());
		}
		return names;
	}
}

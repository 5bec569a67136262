/*
 * Tests logging in: what a successful login stores in preferences and in the chat client, how the
 * user's groups and follows reach the local database and preferences, and how empty fields and a
 * wrong password are refused. Some tests use the base class's login; others drive the splash and
 * login screens directly, so they can control the typing order and end the login screen's
 * lifecycle themselves.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.easemob.chat.EMChatManager;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.bean.GroupBean;
import com.lannovia.tuoba.utils.SpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class LoginActivityTest extends TuobaTestBase {

	@Test
	public void logsInAndOpensTheMainScreen() throws Exception {
		JSONObject user = newUser("小明");
		MainActivity main = login(user);
		// The user id and a non-empty token are kept in shared preferences, and the chat client's
		// current user is that same id.
		assertEquals(user.getString("id"), SpUtils.get(main, "userid_key", ""));
		assertTrue(SpUtils.get(main, "token_key", "").toString().length() > 0);
		assertEquals(user.getString("id"), EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void bringsMyGroupsIntoTheLocalDbAndMyFollowsIntoPrefs() throws Exception {
		JSONObject me = newUser("小明"), buddy = newUser("小刚");
		// me follows buddy, and then both ask for category 211 so that they share one group. Its
		// ids are read from the server before login, to compare with the local copy.
		api("attentionuser/createOrdelete", "token", me.getString("token"), "attent_user", buddy.getString("id"));
		api("matchuser/create", "token", me.getString("token"), "title_id", "211");
		api("matchuser/create", "token", buddy.getString("token"), "title_id", "211");
		JSONObject group = api("group/myGroups", "token", me.getString("token"))
				.getJSONObject("data").getJSONArray("groups").getJSONObject(0);

		final MainActivity main = login(me);
		List<GroupBean> groups = TuobaApplication.getInstance().getMyDao().getAllGroup();
		assertEquals(1, groups.size());
		GroupBean g = groups.get(0);
		assertEquals(group.getString("group_id"), g.getId());
		assertEquals(group.getString("easemobId"), g.getEase_mob_groupId());
		assertEquals("211", g.getGroupCategory());
		assertTrue(g.getMemberIds().contains(me.getString("id")));
		assertTrue(g.getMemberIds().contains(buddy.getString("id")));
		// Follows are stored as ids each followed by a comma, so a single follow gives "id,". They
		// arrive after login returns, hence the wait.
		final String follows = buddy.getString("id") + ",";
		waitFor("follows in prefs", () -> follows.equals(SpUtils.get(main, "attend_user_ids_key", "")));
	}

	@Test
	public void aLaterLoginWithMyGroupsStoredKeepsMyFollowsOnceTheScreenCloses() throws Exception {
		JSONObject me = newUser("小明"), buddy = newUser("小刚");
		// The first login stores the group locally. The follow is made afterwards, so only the
		// second login below can bring it into preferences.
		groupOf(me, buddy);
		login(me);
		follow(me, buddy);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		click(splash, R.id.btn_splash_login);
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		// The password is typed before the user name. The screen is kept as a controller so that
		// its lifecycle can be ended by hand.
		type(login.get(), R.id.ed_LoginActivity_pwd, "secret1");
		type(login.get(), R.id.ed_LoginActivity_username, me.getString("email"));
		click(login.get(), R.id.btn_LoginActivity_login);
		// peekNextStartedActivity leaves the intent in place; the main screen is never built in
		// this test.
		waitFor("main screen", () -> shadowOf(login.get()).peekNextStartedActivity() != null);
		login.pause().stop().destroy(); // Android closes the finished screen
		final String follows = buddy.getString("id") + ",";
		// Preferences are read through splash because the login screen has been destroyed by now.
		waitFor("follows in prefs", () -> follows.equals(SpUtils.get(splash, "attend_user_ids_key", "")));
	}

	@Test
	public void refusesEmptyFieldsAndShowsTheServersMessageOnAWrongPassword() throws Exception {
		JSONObject user = newUser("小红");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		click(splash, R.id.btn_splash_login);
		LoginActivity login = next(splash, LoginActivity.class);
		type(login, R.id.ed_LoginActivity_username, user.getString("email"));
		click(login, R.id.btn_LoginActivity_login);
		// Only the user name is filled at this point, so the first click must be refused with a
		// toast.
		waitForToast("not null");
		type(login, R.id.ed_LoginActivity_pwd, "wrong");
		pause();
		click(login, R.id.btn_LoginActivity_login);
		waitForToast("用户名或密码错误");
		// After the refusal no screen has been started and the token in preferences is still
		// empty.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", SpUtils.get(login, "token_key", ""));
	}
}

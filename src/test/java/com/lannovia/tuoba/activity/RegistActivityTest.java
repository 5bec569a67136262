/*
 * Drives the registration screen, reached from the splash screen, against the backend. A
 * successful sign-up must log into chat, store the user locally and open the main screen, while
 * bad input is refused with a toast.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.easemob.chat.EMChatManager;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;


public class RegistActivityTest extends TuobaTestBase {

	/**
	 * Opens registration the way a user does, through the splash screen's register button.
	 */
	private static RegistActivity openRegist() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		click(splash, R.id.btn_splash_regist);
		return next(splash, RegistActivity.class);
	}

	private static void fill(RegistActivity regist, String email, String pwd) {
		type(regist, R.id.ed_username_regist_activity, email);
		type(regist, R.id.ed_pwd_regist_activity, pwd);
		pause();
		click(regist, R.id.btn_regist_activity_reg);
	}

	@Test
	public void registersLogsIntoChatAndOpensTheMainScreen() throws Exception {
		RegistActivity regist = openRegist();
		type(regist, R.id.ed_nick_regist_activity, "小芳");
		// Choosing the girl option is what makes the server store sex 0 below.
		click(regist, R.id.tv_girl_regist_activity);
		fill(regist, "xiaofang@example.com", "secret1");
		MainActivity main = waitForNext(regist, MainActivity.class);

		// The id saved under userid_key must also be the current chat user, so registration logged
		// into chat with the server's id.
		String id = SpUtils.get(main, "userid_key", "").toString();
		assertEquals(id, EMChatManager.getInstance().getCurrentUser());
		assertEquals("小芳", SpUtils.get(main, "user_nick_key", ""));
		// the server holds the account: it logs in with that password, as a girl named 小芳
		JSONObject token = api("user/login", "name", "xiaofang@example.com", "password", Utils.MD5("secret1"))
				.getJSONObject("data").getJSONObject("userToken");
		// Logging in with the MD5 of the password works, so the app sent the password hashed that
		// way.
		assertEquals(id, token.getString("id"));
		assertEquals("小芳", token.getString("nick"));
		assertEquals(0, token.getInt("sex"));
	}

	@Test
	public void refusesEmptyFieldsBadEmailAndATakenEmail() throws Exception {
		JSONObject taken = newUser("小李");
		RegistActivity regist = openRegist();
		// The three refusals run in order on the same screen: an empty password, an email with no
		// '@', and an existing account's email.
		fill(regist, "someone@example.com", "");
		waitForToast("内容不能为空");
		fill(regist, "someone.example.com", "secret1");
		waitForToast("邮箱格式不正确");
		fill(regist, taken.getString("email"), "secret1");
		waitForToast("用户已存在，请直接登录");
		// None of the three attempts started another screen.
		assertNull(shadowOf(regist).getNextStartedActivity());
	}
}

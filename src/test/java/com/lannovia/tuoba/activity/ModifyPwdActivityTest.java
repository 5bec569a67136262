/*
 * Tests the change-password screen reached through the mine tab and settings: a successful change,
 * the checks on each field, and a refusal when the token has expired. save fills all three fields
 * before pressing the header action, so each call overwrites what the previous one typed.
 * loginStatus asks the server directly whether a password logs in, with "1" meaning it does and
 * "0" that it does not.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;


public class ModifyPwdActivityTest extends TuobaTestBase {

	/** Logs in, then mine tab, settings, change password. */
	private static ModifyPwdActivity openModifyPwd(JSONObject user) throws Exception {
		MainActivity main = login(user);
		click(main, R.id.tv_main_tab_mine);
		click(main, R.id.img_minefragment_set);
		SettingsActivity settings = next(main, SettingsActivity.class);
		click(settings, R.id.ly_settings_modify_pwd);
		return next(settings, ModifyPwdActivity.class);
	}

	private static void save(ModifyPwdActivity page, String old, String pwd, String repeat) {
		type(page, R.id.ed_oldpwd_activity, old);
		type(page, R.id.ed_newpwd_activity, pwd);
		type(page, R.id.ed_repeat_newpwd_activity, repeat);
		pause();
		click(page, R.id.tv_common_head_operate);
	}

	private static String loginStatus(JSONObject user, String pwd) throws Exception {
		// The password goes to the server as its MD5, as the app sends it.
		return api("user/login", "name", user.getString("email"), "password", Utils.MD5(pwd)).getString("status");
	}

	@Test
	public void changesThePasswordAndANewLoginWorksWithIt() throws Exception {
		JSONObject user = newUser("小明");
		ModifyPwdActivity page = openModifyPwd(user);
		save(page, "secret1", "secret2", "secret2");
		waitForToast("密码修改成功");
		assertTrue(page.isFinishing());
		// After success, the stored password is the MD5 of the new one.
		assertEquals(Utils.MD5("secret2"), SpUtils.get(page, "pwd_key", ""));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		click(splash, R.id.btn_splash_login);
		LoginActivity login = next(splash, LoginActivity.class);
		type(login, R.id.ed_LoginActivity_pwd, "secret2"); // the login name is filled in already
		pause();
		click(login, R.id.btn_LoginActivity_login);
		waitForNext(login, MainActivity.class);
		// The old password no longer logs in on the server.
		assertEquals("0", loginStatus(user, "secret1"));
	}

	@Test
	public void refusesAWrongOldPasswordEmptyFieldsAndAnUnequalRepeat() throws Exception {
		JSONObject user = newUser("小红");
		ModifyPwdActivity page = openModifyPwd(user);
		// Each bad combination must raise its own toast, in turn: a wrong old password, an empty
		// new one, an empty old one, an empty repeat, and an unequal repeat.
		save(page, "secret9", "secret2", "secret2");
		waitForToast("原密码不正确");
		save(page, "secret1", "", "secret2");
		waitForToast("新密码不能为空");
		save(page, "", "secret2", "secret2");
		waitForToast("原密码不能为空");
		save(page, "secret1", "secret2", "");
		waitForToast("请再次输入新密码");
		save(page, "secret1", "secret2", "secret3");
		waitForToast("两次输入的新密码不一致");
		// After every refusal, the original password still logs in and the stored MD5 is
		// unchanged.
		assertEquals("1", loginStatus(user, "secret1"));
		assertEquals(Utils.MD5("secret1"), SpUtils.get(page, "pwd_key", ""));
	}

	@Test
	public void showsTheServersMessageWhenTheLoginHasExpired() throws Exception {
		JSONObject user = newUser("小刚");
		ModifyPwdActivity page = openModifyPwd(user);
		// Overwriting the stored token makes the save come back as an ended login, and the
		// password stays as it was.
		SpUtils.put(page, "token_key", "expired");
		save(page, "secret1", "secret2", "secret2");
		waitForToast("登录已过期，请重新登录");
		assertEquals("1", loginStatus(user, "secret1"));
	}
}

/*
 * Drives the forgotten-password screen, which is reached from the splash and login screens, and
 * checks both a successful reset and refused e-mail input. openForgetPwd walks splash, login and
 * forget-password through UI clicks. send types an address and presses the button that submits it.
 * Each test then waits for the result line or a toast and, where needed, asks the server through
 * api.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class ForgetPwdActivityTest extends TuobaTestBase {

	/**
	 * Each call starts a fresh SplashActivity, so the returned page sits two screens deep; next is
	 * always given the screen that did the launching.
	 */
	private static ForgetPwdActivity openForgetPwd() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		click(splash, R.id.btn_splash_login);
		LoginActivity login = next(splash, LoginActivity.class);
		click(login, R.id.tv_loginactivity_forget_pwd);
		return next(login, ForgetPwdActivity.class);
	}

	/**
	 * The button clicked here is the one whose press produces the result line or toast, whatever
	 * its id says. One page may be reused for several calls in a test.
	 */
	private static void send(ForgetPwdActivity page, String email) {
		type(page, R.id.ed_em_forget_pwd_activity, email);
		pause();
		click(page, R.id.btn_forget_pwd_activity_back);
	}

	@Test
	public void resetsThePasswordShowsTheResultAndCloses() throws Exception {
		JSONObject user = newUser("小明");
		final ForgetPwdActivity page = openForgetPwd();
		send(page, user.getString("email"));
		final TextView result = (TextView) page.findViewById(R.id.tv_forget_pwd_result);
		// The result line only turns visible once the server has answered, so its text is read
		// after this wait rather than straight after send.
		waitFor("result", () -> result.getVisibility() == View.VISIBLE);
		assertTrue(result.getText().toString().startsWith("重置密码的邮件已发送"));
		// the server has replaced the old password
		assertEquals("0", api("user/login", "name", user.getString("email"), "password", Utils.MD5("secret1"))
				.getString("status"));
		// Advancing the main looper by five seconds lets a delayed close run, and isFinishing then
		// shows that the page closed itself after showing the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(page.isFinishing());
	}

	@Test
	public void checksTheEmailAndShowsTheServersMessage() {
		ForgetPwdActivity page = openForgetPwd();
		// One page takes three inputs in a row, and each must produce its own toast: an empty
		// address, one without an @ sign, and a well-formed but unregistered one.
		send(page, "");
		waitForToast("not null");
		send(page, "nobody.example.com");
		waitForToast("邮箱格式不正确");
		send(page, "nobody@example.com");
		waitForToast("该邮箱还没有注册");
		// a refused e-mail gets no result line, and the page stays open for another try
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(page.findViewById(R.id.tv_forget_pwd_result).getVisibility() != View.VISIBLE);
		assertFalse(page.isFinishing());
	}
}

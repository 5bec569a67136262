/*
 * Tests editing the motto from the home header: the counter capped at 40 characters, saving to the
 * server, the new text on home and mine, and the refusals for empty text and for an ended login.
 * open reaches the editor by clicking the header's motto row. save presses the header action
 * button.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ecloud.pulltozoomview.PullToZoomListViewEx;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;

import org.json.JSONObject;
import org.junit.Test;


public class ModifyAdmonishActivityTest extends TuobaTestBase {

	@Test
	public void savesAFortyCharacterMottoAndShowsItOnHomeAndMine() throws Exception {
		JSONObject me = newUser("阿强");
		MainActivity main = login(me);
		ModifyAdmonishActivity edit = open(main);
		// The counter reads typed/limit. The sentence has 25 characters, so typing it twice gives
		// 50, yet the counter stops at 40/40. The field keeps only the first 40 characters, and
		// that prefix is what the server must store.
		assertEquals("0/40", text(edit, R.id.tv_admonish_text_count));
		String motto = "每天十点前睡觉，六点起床跑五公里，周末读完一本书，";
		type(edit, R.id.ed_activity_modifyadmonish_nick, motto + motto);
		assertEquals("40/40", text(edit, R.id.tv_admonish_text_count));
		save(edit);
		waitFor("saved", edit::isFinishing);
		String saved = (motto + motto).substring(0, 40);
		assertEquals(saved, api("checktoken/info", "token", me.getString("token")).getJSONObject("data")
				.getJSONObject("user").getString("target"));

		// back on the main screen
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Pausing and resuming main lets it refresh its header, and idling the looper runs the
		// queued work before the text is read.
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(saved, text(header(main), R.id.tv_home_target));
		click(main, R.id.tv_main_tab_mine);
		assertEquals(saved, text(main, R.id.tv_headview_minefragment_admonition));
	}

	@Test
	public void refusesAnEmptyMottoAndShowsTheServersRefusal() throws Exception {
		JSONObject me = newUser("阿强");
		ModifyAdmonishActivity edit = open(login(me));
		save(edit);
		waitForToast("内容不能为空");
		api("user/forgetpwd", "email", me.getString("email")); // the password reset elsewhere ends this login
		type(edit, R.id.ed_activity_modifyadmonish_nick, "早睡早起");
		save(edit);
		// The second save is refused by the server with this message, and the editor stays open.
		waitForToast("登录已过期，请重新登录");
		assertFalse(edit.isFinishing());
	}

	private static void save(ModifyAdmonishActivity edit) {
		pause();
		click(edit, R.id.tv_common_head_operate);
	}

	/**
	 * The home list's header holds both the motto row that opens the editor and the motto text.
	 */
	private static View header(MainActivity main) {
		return ((PullToZoomListViewEx) main.findViewById(R.id.list_ease_conversations)).getHeaderView();
	}

	private static ModifyAdmonishActivity open(MainActivity main) {
		header(main).findViewById(R.id.ly_user_admonish).performClick();
		return next(main, ModifyAdmonishActivity.class);
	}

	/**
	 * Reads from the window's decor view; the overload below searches under any root, such as the
	 * home header.
	 */
	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

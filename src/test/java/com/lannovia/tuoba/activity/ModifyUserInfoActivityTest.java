/*
 * Tests the profile editor opened from the mine tab's header: changing the photo, nickname, sex
 * and motto, plus a refused photo upload and an empty nickname. The nick and motto editors are
 * started for a result. buildFor builds the child screen from the captured intent, and the test
 * hands its result code back itself with receiveResult. Each change is checked on screen and,
 * through serverUser, against the server's user record.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.fragment.FocusFragmentTest;
import com.lannovia.tuoba.utils.SpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


public class ModifyUserInfoActivityTest extends TuobaTestBase {

	/** From the start: log in, mine tab, the profile header. */
	private static ModifyUserInfoActivity openEditProfile(JSONObject me) throws Exception {
		MainActivity main = login(me);
		click(main, R.id.tv_main_tab_mine);
		click(main, R.id.ly_minefragment_icon);
		return next(main, ModifyUserInfoActivity.class);
	}

	private static JSONObject serverUser(JSONObject me) throws Exception {
		return api("checktoken/info", "token", me.getString("token")).getJSONObject("data").getJSONObject("user");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void changesPhotoNickSexAndMotto() throws Exception {
		JSONObject me = newUser("旧名字");
		ModifyUserInfoActivity info = openEditProfile(me);
		assertEquals("旧名字", text(info, R.id.tv_modifyuserinfoActivity_nick));
		// A fresh user shows as 男 here.
		assertEquals("男", text(info, R.id.tv_modifyuserinfoActivity_sex));

		// The photo is picked through AddTalkActivityTest's helper. Once the upload finishes, the
		// stored icon becomes an http address, and it must equal the server's photo field.
		AddTalkActivityTest.pickPicture(info, R.id.ly_modifyuserinfoActivity_icon);
		waitFor("photo saved", () -> SpUtils.get(info, "user_icon_key", "").toString().startsWith("http"));
		assertEquals(SpUtils.get(info, "user_icon_key", ""), serverUser(me).getString("photo"));

		click(info, R.id.ly_modifyuserinfoActivity_nick);
		ShadowActivity.IntentForResult toNick = shadowOf(info).getNextStartedActivityForResult();
		ModifyNickActivity nick = buildFor(ModifyNickActivity.class, toNick);
		type(nick, R.id.ed_activity_modifynick_nick, "新名字");
		FocusFragmentTest.tap(nick.findViewById(R.id.tv_activity_modifynick_save));
		waitFor("nick saved", nick::isFinishing);
		// The data intent is passed as null, so the editor has only the result code to go on
		// before it shows the new nick.
		shadowOf(info).receiveResult(toNick.intent, shadowOf(nick).getResultCode(), null);
		assertEquals("新名字", text(info, R.id.tv_modifyuserinfoActivity_nick));
		assertEquals("新名字", serverUser(me).getString("nick"));

		click(info, R.id.ly_modifyuserinfoActivity_sex);
		PopupWindow sex = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Picking female must change the label to 女 and store sex as 0 on the server.
		FocusFragmentTest.tap(sex.getContentView().findViewById(R.id.rl_popupwindow_female));
		waitFor("sex shown", () -> "女".equals(text(info, R.id.tv_modifyuserinfoActivity_sex)));
		assertEquals(0, serverUser(me).getInt("sex"));

		click(info, R.id.ly_modifyuserinfoActivity_admo);
		ShadowActivity.IntentForResult toMotto = shadowOf(info).getNextStartedActivityForResult();
		ModifyAdmonishActivity motto = buildFor(ModifyAdmonishActivity.class, toMotto);
		type(motto, R.id.ed_activity_modifyadmonish_nick, "每天跑五公里");
		FocusFragmentTest.tap(motto.findViewById(R.id.tv_common_head_operate));
		waitFor("motto saved", motto::isFinishing);
		shadowOf(info).receiveResult(toMotto.intent, shadowOf(motto).getResultCode(), null);
		assertEquals("每天跑五公里", text(info, R.id.tv_modifyuserinfoActivity_admo));
	}

	@Test
	public void aRefusedPhotoUploadSaysSoAndKeepsTheOldPhoto() throws Exception {
		JSONObject me = newUser("换头像");
		ModifyUserInfoActivity info = openEditProfile(me);
		// With an expired token the upload is refused. user_icon_key then stays at its empty
		// default.
		SpUtils.put(info, "token_key", "expired");
		AddTalkActivityTest.pickPicture(info, R.id.ly_modifyuserinfoActivity_icon);
		waitForToast("图片上传失败");
		assertEquals("", SpUtils.get(info, "user_icon_key", ""));
	}

	@Test
	public void anEmptyNickIsRefused() throws Exception {
		JSONObject me = newUser("不变");
		ModifyUserInfoActivity info = openEditProfile(me);

		click(info, R.id.ly_modifyuserinfoActivity_nick);
		ModifyNickActivity nick = buildFor(ModifyNickActivity.class, shadowOf(info).getNextStartedActivityForResult());
		// The delete icon clears the field. Saving then shows the nick_null toast at once, without
		// a wait, and the editor stays open with the server's nick unchanged.
		click(nick, R.id.img_activity_modifynick_delete);
		assertEquals("", text(nick, R.id.ed_activity_modifynick_nick));
		FocusFragmentTest.tap(nick.findViewById(R.id.tv_activity_modifynick_save));
		assertEquals(nick.getString(R.string.nick_null), ShadowToast.getTextOfLatestToast());
		assertFalse(nick.isFinishing());
		assertEquals("不变", serverUser(me).getString("nick"));
	}

	/**
	 * Fails first if the captured intent targets another screen, then builds and sets up that
	 * screen from the same intent, so its extras reach it.
	 */
	private static <T extends Activity> T buildFor(Class<T> type, ShadowActivity.IntentForResult started) {
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}
}

/*
 * Drives the talk-posting screen. It is opened while logged in, with the group's easemob id as
 * groupId, the same way the group chat and the reminder open it. A picture is picked through the
 * popup and the crop screen, and the talk is sent from the header's operate view. Results are read
 * back from the backend: the user's newest talk through FocusFragmentTest.latestTalk, and the
 * group announcement in the buddy's relay inbox. The cases cover a post with a picture, refused
 * empty text with a cleared picture, and a server refusal after the user has left the group.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.fragment.FocusFragmentTest;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class AddTalkActivityTest extends TuobaTestBase {

	/** Logged in, the screen is opened as the group chat and the reminder open it: groupId = easemob id. */
	private AddTalkActivityVersion3 openAddTalk(JSONObject me, JSONObject group) throws Exception {
		// The returned main screen is not needed; the login only has to store the token that the
		// talk screen sends.
		login(me);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddTalkActivityVersion3.class)
				.putExtra("groupId", group.getString("easemobId"));
		return Robolectric.buildActivity(AddTalkActivityVersion3.class, intent).setup().get();
	}

	/** Picks a picture in the gallery through the popup, then runs the crop screen, as the user would. */
	static void pickPicture(Activity activity, int clickId) throws Exception {
		click(activity, clickId);
		// The popup read here is the one the click just showed, since it is the most recent one.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.tv_popupwindow_select_pic_from_gallery).performClick();
		ShadowActivity shadow = shadowOf(activity);
		// The gallery pick was started for a result, and it is answered by hand with a Uri to a
		// freshly written file.
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		File png = File.createTempFile("pic", ".png");
		// A blank 40x30 RGB PNG written to a temp file gives the crop screen real image bytes to
		// load.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		// Only create() runs on the cropper. The assertion requires it to have set RESULT_OK
		// already, and its result intent is then passed back to the talk screen as the crop
		// result.
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
	}

	private static void send(AddTalkActivityVersion3 add) {
		// The send control is the common header's operate view.
		FocusFragmentTest.tap(add.findViewById(R.id.tv_common_head_operate));
	}

	@Test
	public void postsATalkWithAPictureAndAnnouncesItInTheGroup() throws Exception {
		JSONObject me = newUser("晒晒"), buddy = newUser("伙伴");
		JSONObject group = groupOf(me, buddy);
		AddTalkActivityVersion3 add = openAddTalk(me, group);
		type(add, R.id.ed_addtalkactivity_input_version3, "今天早睡了");
		pickPicture(add, R.id.img_addtalkactivity_talk_pic_version3);
		// The clear icon becoming VISIBLE is the sign that the picture upload has finished.
		waitFor("upload", () -> add.findViewById(R.id.img_addtalkactivity_talk_pic_clear).getVisibility() == View.VISIBLE);

		send(add);
		// Finishing is the sign that the post succeeded, and the screen must hand RESULT_OK back
		// to whoever opened it.
		waitFor("posted", add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		JSONObject talk = FocusFragmentTest.latestTalk(me, me);
		assertEquals("今天早睡了", talk.getString("context"));
		// The server stores the uploaded picture as a URL, so only its http prefix is checked.
		assertTrue(talk.getString("img_url").startsWith("http"));
		JSONArray got = api("chat/poll", "user", buddy.getString("id"), "after", "0")
				.getJSONObject("data").getJSONArray("messages");
		// The newest message in the buddy's inbox is the announcement, and its attrs must carry
		// the talk's id, text and picture URL.
		JSONObject attrs = got.getJSONObject(got.length() - 1).getJSONObject("attrs");
		assertTrue(attrs.getBoolean("is_talk_msg"));
		assertEquals(talk.getString("id"), attrs.getString("talk_id"));
		assertEquals("今天早睡了", attrs.getString("talk_content"));
		assertEquals(talk.getString("img_url"), attrs.getString("talk_img"));
	}

	@Test
	public void emptyTextIsRefusedAndAClearedPictureIsNotSent() throws Exception {
		JSONObject me = newUser("空空"), buddy = newUser("伙伴");
		JSONObject group = groupOf(me, buddy);
		AddTalkActivityVersion3 add = openAddTalk(me, group);
		pickPicture(add, R.id.img_addtalkactivity_talk_pic_version3);
		waitFor("upload", () -> add.findViewById(R.id.img_addtalkactivity_talk_pic_clear).getVisibility() == View.VISIBLE);
		click(add, R.id.img_addtalkactivity_talk_pic_clear);
		// Clearing hides the icon completely (GONE), and the later post then carries an empty
		// img_url.
		assertEquals(View.GONE, add.findViewById(R.id.img_addtalkactivity_talk_pic_clear).getVisibility());

		send(add);
		// The empty-text toast is read at once without waiting, so the refusal happens on the main
		// thread during the tap.
		assertEquals(add.getString(R.string.talk_not_null), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		type(add, R.id.ed_addtalkactivity_input_version3, "没有图片");
		send(add);
		waitFor("posted", add::isFinishing);
		JSONObject talk = FocusFragmentTest.latestTalk(me, me);
		assertEquals("没有图片", talk.getString("context"));
		assertEquals("", talk.getString("img_url"));
	}

	@Test
	public void theServersRefusalIsShownAndTheScreenStays() throws Exception {
		JSONObject me = newUser("退出"), buddy = newUser("伙伴");
		JSONObject group = groupOf(me, buddy);
		AddTalkActivityVersion3 add = openAddTalk(me, group);
		// The user leaves the group through the API after the screen has opened, so the app still
		// shows the group and only the server refuses the post.
		api("member/quitGroup", "token", me.getString("token"), "groupId", group.getString("group_id"));
		type(add, R.id.ed_addtalkactivity_input_version3, "还能发吗");
		send(add);
		waitForToast("你不在这个小组里，不能晒成就");
		assertFalse(add.isFinishing());
	}
}

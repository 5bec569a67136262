/*
 * Drives the home list in the main screen: the header counts and motto, group rows and their
 * delete menu, the cover picker with default covers and a cropped gallery upload, the
 * chat-connection error bar, and an expired login. State is seeded through the backend API and
 * read back through checktoken/info. covers, chooseCover and the popup click helper each idle the
 * main looper, so popup taps take effect before the next check. The contrast helpers use the WCAG
 * relative-luminance formula to check every default cover against the header's text colours.
 */
package com.lannovia.tuoba.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ecloud.pulltozoomview.PullToZoomListViewEx;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.activity.MainActivity;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import standin.backend.BackendServer;

public class ConversationListFragmentTest extends TuobaTestBase {

	@Test
	public void homeShowsHeaderAndMyGroupsAndDeletesOne() throws Exception {
		JSONObject me = newUser("阿强"), fan = newUser("阿珍");
		String t = me.getString("token");
		String groupId = groupOf(me, fan).getString("group_id");
		String speak = api("speak/create", "token", t, "groupId", groupId, "context", "早睡", "operation", "1")
				.getJSONObject("data").getString("speak_id");
		api("speakpraise/create", "token", fan.getString("token"), "speak_id", speak);
		api("checktoken/editUserTarget", "token", t, "targetContent", "每天十点睡");
		// The popularity figure is read from the server, so the header is compared with whatever
		// the server reports.
		String ranking = info(t).getString("ranking");

		PullToZoomListViewEx home = home(login(me));
		View header = home.getHeaderView();
		// The header is ready once it shows "加油1次", the one praise from fan.
		waitFor("header", () -> "加油1次".equals(text(header, R.id.tv_home_recommmends)));
		assertEquals("人气" + ranking, text(header, R.id.tv_home_guys));
		assertEquals("每天十点睡", text(header, R.id.tv_home_target));
		ImageView background = (ImageView) home.getZoomView().findViewById(R.id.imageView);
		// With no cover chosen yet, the background is the bundled cover_01 drawable.
		assertEquals(R.drawable.cover_01, shadowOf(background.getDrawable()).getCreatedFromResId());
		ListView list = home.getPullRootView();
		waitFor("group row", () -> rowShows(list, "睡觉"));
		// Child 1 is used because child 0 of the pull list is taken by its header.
		list.showContextMenuForChild(list.getChildAt(1)); // a long press on the row
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("删除会话", menu.getListView().getAdapter().getItem(0).toString());
		// Choosing the menu's first item, "删除会话", must remove the group's row.
		shadowOf(menu).clickOnItem(0);
		waitFor("row deleted", () -> !rowShows(list, "睡觉"));
	}

	@Test
	public void aPickedCoverIsSavedInItsThumbnailsColourAndEveryCoverKeepsTheHeaderReadable() throws Exception {
		JSONObject me = newUser("小美");
		MainActivity main = login(me);
		PopupWindow popup = covers(main);
		// Index 2 is the third default cover, which the server saves as cover_03.png.
		chooseCover(popup, 2);
		waitFor("cover saved", () -> info(me.getString("token")).getString("background_img_url")
				.endsWith("/defaultHomebg/cover_03.png"));
		// Finishing the choice also closes the picker.
		assertFalse(popup.isShowing());
		String shown = TuobaApplication.serverUrl(info(me.getString("token")).getString("background_img_url"));
		// The saved cover's top-left pixel must equal the third thumbnail's, so each thumbnail
		// matches its full cover in colour.
		assertEquals(thumbnail(main, main.getAssets().list("homebgthumbnail")[2]), ImageIO.read(new URL(shown)).getRGB(0, 0));

		View header = home(main).getHeaderView();
		int motto = ((TextView) header.findViewById(R.id.tv_home_target)).getCurrentTextColor();
		int counts = main.getResources().getColor(R.color.textview_foucs);
		// Every thumbnail's colour must reach at least 3:1 contrast with both the motto colour and
		// the count text colour.
		for (String cover : main.getAssets().list("homebgthumbnail")) {
			assertTrue(cover, contrast(thumbnail(main, cover), motto) >= 3 && contrast(thumbnail(main, cover), counts) >= 3);
		}
	}

	private static int thumbnail(MainActivity main, String cover) throws Exception {
		// Takes the thumbnail's colour from its top-left pixel.
		return BitmapFactory.decodeStream(main.getAssets().open("homebgthumbnail/" + cover)).getPixel(0, 0);
	}

	/** WCAG contrast ratio of two colours. */
	private static double contrast(int a, int b) {
		double la = luminance(a), lb = luminance(b);
		// Adding 0.05 to both luminances gives a ratio from 1 for equal colours up to 21 for black
		// on white: (1 + 0.05) / (0 + 0.05) = 21.
		return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
	}

	private static double luminance(int color) {
		double[] c = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
		for (int i = 0; i < 3; i++) {
			// Linearises each sRGB channel: at or below 0.04045 it is a straight division, above
			// that a gamma curve; 255 gives 1.0 and 0 gives 0.
			c[i] = c[i] <= 0.04045 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
		}
		// The weights sum to 1, so white gives 1.0, and green counts most.
		return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
	}

	@Test
	public void aGalleryPictureIsCroppedUploadedAndSaved() throws Exception {
		JSONObject me = newUser("小丽");
		MainActivity main = login(me);
		click(covers(main), R.id.tv_popupwindow_home_from_gallery);
		// The gallery option starts an ACTION_GET_CONTENT request for a result.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
		// Writes a 64x48 PNG into the app cache to serve as the picked file.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
		// Returns that file's Uri as the gallery's answer, after which the app starts the crop
		// screen.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		Intent cropIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		// The crop activity is only created, and whatever result it holds by then is handed back
		// to main as its reply.
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).create().get();
		shadowOf(main).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		// An uploaded image's URL contains /upload/, unlike a default cover's.
		waitFor("upload saved", () -> info(me.getString("token")).getString("background_img_url").contains("/upload/"));
		String url = info(me.getString("token")).getString("background_img_url");
		BufferedImage saved = ImageIO.read(new URL(url));
		// The saved image keeps the picked 64x48 size.
		assertEquals(64, saved.getWidth());
		assertEquals(48, saved.getHeight());
	}

	@Test
	public void losingTheChatServerShowsTheErrorBarUntilItIsBack() throws Exception {
		MainActivity main = login(newUser("小林"));
		View bar = main.findViewById(R.id.fl_ease_error_item);
		assertEquals(View.GONE, bar.getVisibility());
		// Keeps the port so the server can be restarted where the app expects it.
		int port = new URL(server.url()).getPort();
		server.stop();
		waitFor("error bar", () -> bar.getVisibility() == View.VISIBLE);
		assertEquals("无法连接聊天服务器", text(bar, R.id.tv_connect_errormsg));
		// server is reassigned so later calls reach the restarted instance.
		server = BackendServer.start(port);
		waitFor("error bar gone", () -> bar.getVisibility() == View.GONE);
	}

	@Test
	public void anExpiredLoginGetsTheServersMessageForHeaderAndCover() throws Exception {
		JSONObject me = newUser("小芳");
		MainActivity main = login(me);
		api("user/forgetpwd", "email", me.getString("email")); // the password reset elsewhere ends this login
		// Choosing a cover sends a request with the stale token, and the server's message must
		// appear as a toast.
		chooseCover(covers(main), 1);
		waitForToast("登录已过期，请重新登录");

		// Clearing recorded toasts keeps the next wait from being met by the first toast.
		ShadowToast.reset();
		main.recreate(); // e.g. the screen turned: the home header is fetched again
		waitForToast("登录已过期，请重新登录");
	}

	private static PullToZoomListViewEx home(MainActivity main) {
		// The home list, whose header holds the counts and whose zoom view holds the cover.
		return (PullToZoomListViewEx) main.findViewById(R.id.list_ease_conversations);
	}

	/** Taps the home background: the cover picker pops up. */
	private static PopupWindow covers(MainActivity main) {
		home(main).getZoomView().findViewById(R.id.imageView).performClick();
		// Idling shows the popup before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps the n-th default cover, then 完成. */
	private static void chooseCover(PopupWindow popup, int n) {
		((RecyclerView) popup.getContentView().findViewById(R.id.recyclerView_home_bg)).getChildAt(n).performClick();
		click(popup, R.id.tv_popupwindow_home_cancel);
	}

	private static void click(PopupWindow popup, int id) {
		// Taps a view in the popup, then idles the main looper so the tap's work runs before
		// returning.
		popup.getContentView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONObject info(String token) throws Exception {
		// The user record from checktoken/info, used to read back what the app saved.
		return api("checktoken/info", "token", token).getJSONObject("data").getJSONObject("user");
	}

	/** Two users asking for the same category form a group; returns it as group/myGroups gives it. */

	private static String text(View root, int id) {
		// Returns the text of the TextView with the given id under root.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

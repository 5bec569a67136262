/*
 * Checks that tapping a talk's picture opens a full-screen viewer showing the downloaded image
 * rather than a placeholder, and that the header's back arrow closes it.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;
import com.lannovia.tuoba.fragment.FocusFragmentTest;

import org.json.JSONObject;
import org.junit.Test;

public class ViewImageActivityTest extends TuobaTestBase {

	@Test
	public void aTalksPictureOpensFullScreenAndBackCloses() throws Exception {
		JSONObject other = newUser("拍照"), mate = newUser("同组"), me = newUser("看客");
		String url = server.url() + "/tuobaimgs/userphotos/defaultHomebg/cover_02.png"; // a 320x180 picture
		talk(other, groupOf(other, mate), "看我的照片", url);
		MainActivity main = login(me);
		click(main, R.id.tv_main_tab_focus);
		ListView hot = ((PullToRefreshListView) main.findViewById(R.id.listview_frg_nearest)).getRefreshableView();
		FocusFragmentTest.waitForRow(hot, "看我的照片").findViewById(R.id.img_item_of_talk_pic).performClick();

		ViewImageActivity viewer = next(main, ViewImageActivity.class);
		ImageView pic = (ImageView) viewer.findViewById(R.id.img_view_imageview_pic);
		// Polls until the ImageView holds the decoded download.
		waitFor("picture", () -> isThePicture(pic.getDrawable()));
		click(viewer, R.id.img_common_head_back);
		assertTrue(viewer.isFinishing());
	}

	/** The downloaded picture (fitted to the screen, so only its 16:9 shape is kept), not a placeholder. */
	private static boolean isThePicture(Drawable d) {
		// A resource id other than -1 means the drawable came from a resource, that is, a
		// placeholder rather than the download.
		if (!(d instanceof BitmapDrawable) || shadowOf(d).getCreatedFromResId() != -1) {
			return false;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// Cross-multiplying compares width:height with 16:9 without division, and the tolerance of
		// 16 allows the height to round by one pixel; for 320x180, 320*9 = 2880 and 180*16 = 2880,
		// so the difference is 0.
		return Math.abs(b.getWidth() * 9 - b.getHeight() * 16) <= 16;
	}
}

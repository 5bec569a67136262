/*
 * Collects static helpers for UI input, unit conversion, hashing and the local user table. The
 * only shared state is the last click time used by the double-click guard, and every caller shares
 * it across all screens.
 */
package com.lannovia.tuoba.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lannovia.tuoba.db.TuobaDao;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	// 两次点击的最小间隔(毫秒)
	private static final long FAST_CLICK_INTERVAL = 800;
	/**
	 * Shared by every caller, so a tap on one button soon after a tap on another button also
	 * counts as a fast click.
	 */
	private static long mLastClickTime = 0;

	private Utils() {
	}

	/**
	 * 是否连续快速点击，防止重复提交(第一次点击不算)
	 */
	public static boolean isFastDoubleClick() {
		long time = SystemClock.elapsedRealtime();
		long interval = time - mLastClickTime;
		// 间隔不大于0(时钟被重置或没有走动)时不算连击
		if (mLastClickTime != 0 && 0 < interval && interval < FAST_CLICK_INTERVAL) {
			return true;
		}
		mLastClickTime = time;
		return false;
	}

	public static boolean isEmail(String email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * MD5加密，返回32位小写十六进制
	 */
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from sign-extending, so each byte prints
				// as exactly two hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void hideSoftKeyBoard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			// With no focused view, the decor view's window token is used, so the keyboard can
			// still be hidden.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static int dp2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds positive values to the nearest integer; for example,
		// 3 dp at density 1.5 gives 4.5, then 5.0, then 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	/**
	 * 用户表中没有该用户时插入
	 */
	public static void insertUserIfNotInDb(TuobaDao dao, String userId, String nick, String photo) {
		// An existing id returns early, so a changed nickname or photo is never written for a user
		// who is already stored.
		if (dao.userIsAreadExistById(userId)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("_id", userId);
		values.put("user_nick", nick);
		values.put("user_icon", photo);
		dao.insertData("table_user_info", values);
	}
}

/*
 * Formats a millisecond timestamp string as a date string, using a caller-given pattern and the
 * device's default locale.
 */
package com.lannovia.tuoba.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	private DateUtil() {
	}

	/**
	 * 毫秒时间戳转为pattern格式的日期，如"yyyy-MM-dd HH:mm"
	 */
	public static String millTimeToDate(String millis, String pattern) {
		if (TextUtils.isEmpty(millis)) {
			return "";
		}
		// Text that is not a number makes Long.valueOf throw NumberFormatException; only empty or
		// null input is handled above.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.valueOf(millis)));
	}
}

/*
 * Writes debug log lines under one shared tag.
 */
package com.lannovia.tuoba.utils;

import android.util.Log;

public class MyLog {

	private static final String TAG = "tuoba";

	private MyLog() {
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}

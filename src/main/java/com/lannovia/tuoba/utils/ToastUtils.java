package com.lannovia.tuoba.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {
	/**
	 * One shared toast, so rapid messages replace the text instead of queueing. It holds the
	 * application context, so no activity is kept alive by it.
	 */
	private static Toast mToast = null;

	private ToastUtils() {
	}

	public static void showToast(Context context, String toastInfo) {
		// Null context or empty text shows nothing.
		if (context != null && !TextUtils.isEmpty(toastInfo)) {
			if (mToast == null) {
				mToast = Toast.makeText(context.getApplicationContext(), toastInfo, Toast.LENGTH_SHORT);
			} else {
				mToast.setText(toastInfo);
			}
			mToast.show();
		}
	}
	
	public static void showToastByStringId(Context context, int stringId) {
		// Unlike showToast, an empty resource string is still shown.
		if (context != null) {
			if (mToast == null) {
				mToast = Toast.makeText(context.getApplicationContext(), context.getResources().getString(stringId), Toast.LENGTH_SHORT);
			} else {
				mToast.setText(context.getResources().getString(stringId));
			}
			mToast.show();
		}
	}
	
	public static void hideToast(){
		if (mToast != null) {
			mToast.cancel();
		}
	}
}

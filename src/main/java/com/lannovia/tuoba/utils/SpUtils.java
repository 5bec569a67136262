/*
 * Stores and reads single values in one private preferences file. On write it picks the typed
 * setter by the runtime type of the value, and on read it picks the typed getter by the runtime
 * type of the default. Each write is committed asynchronously with apply.
 */
package com.lannovia.tuoba.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannovia.tuoba.constant.TuobaConstant;

/**
 * SharedPreferences工具类：按值的类型存，按默认值的类型取
 */
public class SpUtils {

	private SpUtils() {
	}

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(TuobaConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor = getSp(context).edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			// Any other type, Double and null included, is stored as its String.valueOf text, so a
			// null value becomes the text "null".
			editor.putString(key, String.valueOf(value));
		}
		editor.apply();
	}

	/**
	 * 返回值的类型与默认值相同
	 */
	public static Object get(Context context, String key, Object defaultObject) {
		SharedPreferences sp = getSp(context);
		if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		} else if (defaultObject instanceof Long) {
			return sp.getLong(key, (Long) defaultObject);
		} else if (defaultObject instanceof Float) {
			return sp.getFloat(key, (Float) defaultObject);
		}
		// If a key was stored under a different type than the default's, the typed getter throws
		// ClassCastException. A null default falls back to the text "null".
		return sp.getString(key, String.valueOf(defaultObject));
	}

	public static void remove(Context context, String key) {
		getSp(context).edit().remove(key).apply();
	}
}

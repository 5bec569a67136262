/*
 * Application subclass that keeps a static reference to itself, a database access object and one
 * Volley request queue built lazily. The queue's HTTP stack rewrites every request URL to the
 * server base read from a system property in onCreate, so serverUrl and the queue depend on
 * onCreate having run.
 */
package com.lannovia.tuoba;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.lannovia.tuoba.db.TuobaDao;

import java.io.File;

public class TuobaApplication extends Application {

	private static final String TAG = "TuobaApplication";

	private static TuobaApplication instance;
	// 当前用户昵称，登录时同步给环信，不能为null
	public static String currentUserNick = "";
	// 服务器地址(scheme+host+port)，来自系统属性tuoba.server，为空时请求地址不变
	private static String sServer = "";

	private TuobaDao mDao;
	private RequestQueue mRequestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		sServer = System.getProperty("tuoba.server", "");
		// Only one trailing slash is removed, so joining with a path that starts with "/" gives a
		// single slash.
		if (sServer.endsWith("/")) {
			sServer = sServer.substring(0, sServer.length() - 1);
		}
		mDao = new TuobaDao(this);
	}

	public static TuobaApplication getInstance() {
		return instance;
	}

	public TuobaDao getMyDao() {
		return mDao;
	}

	/**
	 * 把url的scheme和host(含端口)换成设置的服务器地址，路径和参数不变
	 */
	public static String serverUrl(String url) {
		if (TextUtils.isEmpty(sServer) || TextUtils.isEmpty(url)) {
			return url;
		}
		int start = url.indexOf("://");
		if (start < 0) {
			return url;
		}
		int end = start + 3;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
			end++;
		}
		return sServer + url.substring(end);
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Every request URL passes through serverUrl before the connection opens, and
			// responses are cached in the "volley" folder under the cache directory.
			mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
					new BasicNetwork(new HurlStack(new HurlStack.UrlRewriter() {
						@Override
						public String rewriteUrl(String originalUrl) {
							return serverUrl(originalUrl);
						}
					})));
		}
		return mRequestQueue;
	}

	/**
	 * 请求带上tag，以便按tag取消
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag is replaced by TAG, so cancelPendingRequests(TAG) also cancels these
		// requests.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public void cancelPendingRequests(Object tag) {
		// If no queue has been built yet, nothing is queued, and none is created just to cancel.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}
}

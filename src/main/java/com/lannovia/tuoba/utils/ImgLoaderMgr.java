/*
 * Loads images into ImageViews through Glide, either from server paths resolved by
 * TuobaApplication.serverUrl or from the app's assets folder. One instance is created lazily and
 * keeps the application context, which only the asset loader uses; network loads use the context
 * passed with each call. The kind argument only selects between two placeholder drawables.
 */
package com.lannovia.tuoba.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;

/**
 * 图片加载(Glide)，网络图片地址经过TuobaApplication.serverUrl
 */
public class ImgLoaderMgr {

	private static final String ASSET_PREFIX = "file:///android_asset/";
	// 图片种类：牢骚配图(3 头像、背景，4 好友头像)
	private static final int KIND_TALK_PIC = 5;

	private static ImgLoaderMgr instance;
	private Context mContext;

	/**
	 * Keeping the application context instead of the caller's context lets the shared instance
	 * outlive the activity that first asked for it.
	 */
	private ImgLoaderMgr(Context context) {
		mContext = context.getApplicationContext();
	}

	public synchronized static ImgLoaderMgr getInstance(Context context) {
		if (instance == null) {
			instance = new ImgLoaderMgr(context);
		}
		return instance;
	}

	/**
	 * @param width         宽，0为原图
	 * @param height        高，0为原图
	 * @param kind          图片种类，决定占位图
	 * @param listener      加载监听，可为null
	 * @param skipMemoryCache 是否跳过内存缓存
	 */
	public void display(Context context, ImageView imageView, String url, int width, int height, int kind,
			RequestListener<String, GlideDrawable> listener, boolean skipMemoryCache) {
		int placeholder = getPlaceholder(kind);
		if (TextUtils.isEmpty(url)) {
			// 没有地址时取消之前的加载，显示占位图
			Glide.clear(imageView);
			imageView.setImageResource(placeholder);
			return;
		}
		// The placeholder also serves as the error image, and dontAnimate shows the loaded image
		// without Glide's fade-in.
		DrawableRequestBuilder<String> builder = Glide.with(context).load(TuobaApplication.serverUrl(url))
				.placeholder(placeholder).error(placeholder).dontAnimate().skipMemoryCache(skipMemoryCache);
		// An override is applied only when both sizes are positive; zero or a negative value in
		// either one leaves sizing to Glide.
		if (width > 0 && height > 0) {
			builder = builder.override(width, height);
		}
		if (listener != null) {
			builder = builder.listener(listener);
		}
		builder.into(imageView);
	}

	/**
	 * 加载assets中的图片，assetPath如"homebgthumbnail/xxx.png"
	 */
	public void dispalyFromAssets(String assetPath, ImageView imageView, int kind, int width, int height) {
		DrawableRequestBuilder<String> builder = Glide.with(mContext).load(ASSET_PREFIX + assetPath)
				.placeholder(getPlaceholder(kind)).dontAnimate();
		if (width > 0 && height > 0) {
			builder = builder.override(width, height);
		}
		builder.into(imageView);
	}

	private int getPlaceholder(int kind) {
		// Kind 5 maps to talk_default; every other value, unknown ones included, maps to
		// default_icon.
		return kind == KIND_TALK_PIC ? R.drawable.talk_default : R.drawable.default_icon;
	}
}

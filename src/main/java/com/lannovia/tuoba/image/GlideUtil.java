/*
 * Loads a URL into an ImageView as a bitmap through Glide, showing the loading placeholder while
 * the request runs and the failure placeholder if it fails; an empty URL or null context returns
 * without touching the view.
 */
package com.lannovia.tuoba.image;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lannovia.tuoba.R;
import com.bumptech.glide.Glide;

public class GlideUtil {

    public static int LOADING_PLACE_HOLDER = R.drawable.talk_default;
    public static int FAILED_PLACE_HOLDER = R.drawable.default_icon;

    public static void load(Context context, String url, ImageView imageView){
        if(TextUtils.isEmpty(url) || context ==null){
            return;
        }
        Glide.with(context).load(url).asBitmap().placeholder(LOADING_PLACE_HOLDER).error(FAILED_PLACE_HOLDER).into(imageView);
    }
}

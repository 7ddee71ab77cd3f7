/*
 * Feeds banner items to Glide and turns an all-digit string into an Integer, so Glide loads it as
 * a drawable resource id instead of a URL.
 */
package com.soldalio.shortvideo.master.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.youth.banner.loader.ImageLoader;

/**
 * Loads banner images with Glide. HomeFragment passes image URLs, and a local drawable as its
 * resource id in decimal (String.valueOf(R.drawable.x)), so an all-digit string loads that
 * resource instead.
 */
public class GlideBannerImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        Object model = path;
        // For example, "123" becomes Integer 123 and is loaded as a resource, while "" and URL
        // strings pass through unchanged.
        if (path instanceof String && !TextUtils.isEmpty((String) path) && TextUtils.isDigitsOnly((String) path)) {
            model = Integer.valueOf((String) path);
        }
        Glide.with(context).load(model).into(imageView);
    }
}

/*
 * Adjusts the shared title bar, found by the id rl_title_banner in the activity's layout: title
 * text, back arrow, colors and divider. Each method looks the views up again on every call and
 * does nothing for any view that is missing. The setTitle overloads all end in the three-argument
 * String version; the shorter ones pass showBack as true.
 */
package com.soldalio.shortvideo.master.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;

/**
 * 标题栏工具：操作各界面布局中 include 的 layout_title_banner。
 * 布局里没有标题栏时所有方法什么都不做。
 */
public class BannerUtils {

    private static final int DARK_BACKGROUND = 0xFF1A1A1A;
    private static final int LIGHT_BACKGROUND = Color.WHITE;
    private static final int LIGHT_TEXT = Color.WHITE;
    private static final int DARK_TEXT = 0xFF333333;

    public static void setTitle(Activity activity, String title) {
        setTitle(activity, title, true);
    }

    public static void setTitle(Activity activity, int resId) {
        setTitle(activity, activity.getString(resId), true);
    }

    public static void setTitle(Activity activity, int resId, boolean showBack) {
        setTitle(activity, activity.getString(resId), showBack);
    }

    /**
     * @param showBack 是否显示返回箭头；返回默认关闭当前界面（调用方可在之后覆盖点击事件）
     */
    public static void setTitle(final Activity activity, String title, boolean showBack) {
        View banner = activity.findViewById(R.id.rl_title_banner);
        if (banner == null) {
            return;
        }
        TextView tv_title = banner.findViewById(R.id.tv_title);
        if (tv_title != null) {
            tv_title.setText(title);
        }
        ImageView iv_back = banner.findViewById(R.id.iv_back);
        if (iv_back != null) {
            iv_back.setVisibility(showBack ? View.VISIBLE : View.GONE);
            // Installed even when the arrow is hidden. A caller that sets its own listener
            // afterwards replaces this finish().
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }

    /**
     * @param dark true：深色背景、白色标题和返回箭头（视频编辑类界面）；false：浅色背景、深色文字
     */
    public static void setBannerStyle(Activity activity, boolean dark) {
        View banner = activity.findViewById(R.id.rl_title_banner);
        if (banner == null) {
            return;
        }
        // Dark gives a dark background with a white title and arrow; light gives a white
        // background with dark gray text.
        banner.setBackgroundColor(dark ? DARK_BACKGROUND : LIGHT_BACKGROUND);
        int tint = dark ? LIGHT_TEXT : DARK_TEXT;
        TextView tv_title = banner.findViewById(R.id.tv_title);
        if (tv_title != null) {
            tv_title.setTextColor(tint);
        }
        ImageView iv_back = banner.findViewById(R.id.iv_back);
        if (iv_back != null) {
            // Tints the arrow image itself, so one drawable serves both styles.
            iv_back.setColorFilter(tint);
        }
    }

    public static void showBannerDivider(Activity activity) {
        // Looked up on the whole activity rather than inside the banner, so it is found wherever
        // the divider sits in the layout.
        View divider = activity.findViewById(R.id.v_banner_divider);
        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }
    }

    public static void setBackgroudColor(Activity activity, int color) {
        View banner = activity.findViewById(R.id.rl_title_banner);
        if (banner != null) {
            // Changes only the background; the text and arrow colors stay as setBannerStyle left
            // them.
            banner.setBackgroundColor(color);
        }
    }
}

/*
 * Builds rounded gradient backgrounds in code; passing the same colour twice, as the dialogs and
 * menu here do, gives a flat fill.
 */
package com.zz.ui.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * 代码生成背景的工具类
 */
public class DesignUtils {

    /**
     * @param radius corner radius in dp
     * @return a rounded rectangle filled with a linear gradient from startColor to endColor
     */
    public static GradientDrawable createGradientDrawable(Context context, GradientDrawable.Orientation orientation,
                                                          int startColor, int endColor, int radius) {
        GradientDrawable drawable = new GradientDrawable(orientation, new int[]{startColor, endColor});
        // radius is in dp and converted here, so 10 gives 30px on a density-3 screen.
        drawable.setCornerRadius(MeasureUtil.dip2px(context, radius));
        return drawable;
    }
}

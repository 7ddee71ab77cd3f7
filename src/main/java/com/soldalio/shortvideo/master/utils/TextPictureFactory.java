/*
 * Renders a string into an ARGB_8888 bitmap, such as a subtitle image, using settings that callers
 * change through the setters before calling textAsBitmap. That method builds a fill paint and an
 * outline paint with the same size and alpha. It lays the text out centred with StaticLayout and
 * sizes the bitmap from the measured text. It then draws the background, the filled text and, if
 * enabled, the outline, in that order. The last text and the computed height stay in fields after
 * each call.
 */
package com.soldalio.shortvideo.master.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.zz.utils.DLog;

import java.io.IOException;

/**
 * 创建图片工厂类
 */
public class TextPictureFactory {
    private int textColor = Color.WHITE;
    private float textSize = 64;
    private int textAlpha = 255;
    private int backgroundColor = Color.TRANSPARENT;

    /**
     * Zero means the text width is measured from the string; any other value fixes it. maxWidth
     * caps only the measured case and is ignored while it is zero.
     */
    private int width;
    private int maxWidth;
    /**
     * Overwritten by textAsBitmap on every call, so it reports the height of the last bitmap made.
     */
    private int height;
    /**
     * Applied with Canvas.translate before drawing, so both layouts move. The background fill does
     * not move, because drawColor covers the whole clip.
     */
    private float textDx = 0;
    private float textDy = 0;

    private boolean isWrap = false;//是否自动换行让图片输出尺寸固定
    private boolean isSaveSd = false;//是否保存文件到sd上
    private int shadowColor = Color.TRANSPARENT;//阴影颜色 Color.TRANSPARENT 透明色 表示没有阴影
    private int borderColor = Color.TRANSPARENT;//边框颜色
    /**
     * Stroke width in pixels for the outline paint; zero turns the outline off in textAsBitmap.
     */
    private int borderSize = 1;//边框大小

    private String result;
    /**
     * Both values are passed to each StaticLayout; the defaults 1.0 and 0 keep the font's normal
     * line height.
     */
    private float spacingMult = 1.0f;//行间距乘数
    private float spacingAdd = 0.0f;//行间距增量
    public static final Layout.Alignment CENTER = Layout.Alignment.ALIGN_CENTER;//居中
    public static final Layout.Alignment NORMAL = Layout.Alignment.ALIGN_NORMAL;//左
    public static final Layout.Alignment OPPOSITE = Layout.Alignment.ALIGN_OPPOSITE;//右

    /**
     * 生成 字幕 文本转图片
     */
    public Bitmap textAsBitmap(String result) {
        this.result = result;
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        //设置阴影半径8.0f,以及阴影偏移(5.0, 5.0)
        textPaint.setShadowLayer(8.0f, 5.0f, 5, shadowColor);
        // setAlpha comes after setColor because it replaces the colour's alpha channel, so
        // textAlpha overrides any alpha in textColor.
        textPaint.setAlpha(textAlpha);
        DLog.d("TextPictureFactory", "textAlpha=" + textAlpha);

        //设置文字描边
        TextPaint textPaintBorder = new TextPaint();
        textPaintBorder.setAntiAlias(true);
        textPaintBorder.setColor(borderColor);
        textPaintBorder.setTextSize(textSize);
        textPaintBorder.setStrokeWidth(borderSize);
        // STROKE draws only glyph outlines, and this paint has no shadow layer. It shares the fill
        // paint's size and layout width, so the outline lands on the filled glyphs.
        textPaintBorder.setStyle(Paint.Style.STROKE);
        textPaintBorder.setAlpha(textAlpha);

        float textWidth = textPaint.measureText(result);
        // With no width set, the width is the measured text plus 20 px, e.g. 300 px of text gives
        // 320. It is measured again on each call, so a later, longer text gets its own width.
        int width = this.width;
        if (width == 0) {
            width = (int) (textWidth + 20);
            // Example: with maxWidth 250 and 300 px of text, width becomes 250, the layouts wrap
            // at 260 and the bitmap is 270 wide.
            if (maxWidth != 0 && width > maxWidth) {
                //没有自定义宽高，并且内容长度宽大于最大宽度，使用最大宽度
                width = maxWidth;
            }
        }
        // The layout is 10 px wider than width and the bitmap 20 px wider. Both layouts get the
        // same text, width and spacing, so their lines break in the same places.
        StaticLayout mStaticLayout = new StaticLayout(result, textPaint, width + 10,
                CENTER, spacingMult, spacingAdd, true);
        StaticLayout mStaticLayoutBorder = new StaticLayout(result, textPaintBorder, width + 10,
                CENTER, spacingMult, spacingAdd, true);
        //计算高度
        int realHeight = mStaticLayout.getHeight();
        // The bitmap is never shorter than textSize, truncated to an int.
        height = Math.max(realHeight, (int)textSize);

        Bitmap image = Bitmap.createBitmap(width + 20, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.translate(textDx, textDy);
        //背景
        canvas.drawColor(backgroundColor);
        //画字
        mStaticLayout.draw(canvas);
        // The outline is drawn after the fill so it sits on top of it.
        if (borderColor != Color.TRANSPARENT && borderSize != 0) {
            canvas.drawColor(Color.TRANSPARENT);
            //画文字描边
            mStaticLayoutBorder.draw(canvas);
        }
        return image;
    }

    /**
     * Looks for the trimmed fontFileName among the entries of the assets directory fontName. An
     * IOException while listing is printed and reported as not found.
     */
    private boolean bAssetsFile(Context mContext,String fontName, String fontFileName) {
        AssetManager am = mContext.getAssets();
        try {
            String[] fontlist = am.list(fontName);
            for(int i = 0; i < fontlist.length; i++){
                if(fontlist[i].equals(fontFileName.trim())){
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getTextAlpha() {
        return textAlpha;
    }

    public void setTextAlpha(int textAlpha) {
        this.textAlpha = textAlpha;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getTextDx() {
        return textDx;
    }

    public void setTextDx(float textDx) {
        this.textDx = textDx;
    }

    public float getTextDy() {
        return textDy;
    }

    public void setTextDy(float textDy) {
        this.textDy = textDy;
    }

    public boolean isWrap() {
        return isWrap;
    }

    public void setWrap(boolean wrap) {
        isWrap = wrap;
    }

    public boolean isSaveSd() {
        return isSaveSd;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public void setBorderSize(int borderSize) {
        this.borderSize = borderSize;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

}

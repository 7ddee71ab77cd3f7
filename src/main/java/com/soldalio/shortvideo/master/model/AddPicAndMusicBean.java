/*
 * Plain holder with public fields: a numeric type code, an optional bitmap and description, start
 * and offset positions, a width, and WordsBean entries each pairing a width with its words.
 */
package com.soldalio.shortvideo.master.model;

import android.graphics.Bitmap;
import java.util.List;

public class AddPicAndMusicBean {

    //1 贴纸, 2 水印, 3 音频, 4 语音文字, 5 字幕, 6 特效, 7 MV
    public int type;
    public Bitmap bitmap;
    public String description;
    public int startX;
    public int offsetX;
    public double width;
    public List<WordsBean> wordsBeanList;

    public static class WordsBean {
        public double width;
        public String words;
    }
}

/*
 * Holds a template's settings as public string fields plus Element entries, each pairing an aeKey
 * and type code with an edit flag, an image name, a replaced path and an update key.
 */
package com.soldalio.shortvideo.master.model;

import java.io.Serializable;
import java.util.List;

/**
 * 模板目录下 config.json 的内容
 */
public class AEConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public String aeJson;
    public String bgVideo;
    public String mvColor;
    public String mvMask;
    public String music;
    /**
     * Both classes are Serializable, so this list must be a serialisable List implementation for
     * an AEConfig to serialise.
     */
    public List<Element> elements;

    public static class Element implements Serializable {

        private static final long serialVersionUID = 1L;

        public String aeKey;
        public boolean canEdit;
        //0 只能图片, 1 只能视频, 2 文字
        public int type;
        public String imageName;
        //本地: 替换后的路径和更新标记
        public String imagePath;
        public String updateKey;
    }
}

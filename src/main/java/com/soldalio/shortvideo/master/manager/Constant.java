/*
 * Holds static final int and String values shared by other code, grouped by their comments as
 * result codes, handler message ids, layer and animation type tags, and submenu markers. The class
 * has no behavior; each value matters only where other code compares against it.
 */
package com.soldalio.shortvideo.master.manager;

public class Constant {

    /**
     * The codes 1997 to 2005 are all distinct, so a switch on them can tell each source apart.
     */
    public static final int WATERMARK_CODE = 2000;//水印返回码
    public static final int AUDIO_EXTRA_CODE = 2003;//视频音频返回码
    public static final int VIDEO_CODE = 1997;//视频返回码
    public static final int BACKGROUND_CODE = 2002;//背景图片返回码
    public static final int PIP_CODE = 1999;//画中画返回码
    public static final int DEFAULT_CODE = 1998;//默认返回码
    public static final int AUDIO_SELECTOR_CODE = 2004;//视频添加音频返回码
    public static final int NO_SELECTED_CODE = 2005;//自定义没选择文件返回码

    public static final int HANDLER_DELAYED_PAUSE = 2100;
    public static final int HANDLER_COUNT_TIME = 2101;//计算视频播放时长


    public static final String PATH_NOT_VIDEO = "Is Not Video";//检测视频文件是否有效
    public static final int RESULT_OK = 1666;//返回码

    /**
     * TYPE_AUDIO and AUDIO_SUBMENU_TYPE share the string "audio", so comparing strings cannot tell
     * them apart.
     */
    public static final String TYPE_VIDEO = "video";//图层动画类型
    public static final String TYPE_AUDIO = "audio";//图层动画类型
    public static final String TYPE_IMAGE = "image";//图层动画类型

    /**
     * These codes, 1 to 6, are distinct from one another and separate from the 1001 to 1004 codes
     * below.
     */
    public static final int WATERMARK = 2;//图层动画编码
    public static final int AUDIO = 3;//图层动画编码
    public static final int SUBTITLE_LIST = 4;//图层动画编码
    public static final int SUBTITLE = 5;//图层动画编码
    public static final int EFFECT = 6;//图层动画编码
    public static final int STICKER = 1;//图层动画编码

    public static final String SUBTITLE_LIST_SUBMENU_TYPE = "subtitle_list";//添加字幕主界面子菜单标记
    public static final String SUBTITLE_SUBMENU_TYPE = "subtitle";//添加字幕主界面子菜单标记
    public static final String AUDIO_SUBMENU_TYPE = "audio";//添加音乐主界面子菜单标记
    public static final String STICKER_SUBMENU_TYPE = "sticker";//添加贴纸主界面子菜单标记
    public static final String EFFECT_SUBMENU_TYPE = "effect";//添加特效主界面子菜单标记
    public static final String MV_SUBMENU_TYPE = "mv";//添加MV主界面子菜单标记
    public static final String WATERMARK_SUBMENU_TYPE = "water_mark";//添加水印主界面子菜单标记


    public static final int LAYER_TYPE_BITMAP_AND_TEXT = 1001;//添加图片/文字动画编码
    public static final int LAYER_TYPE_AUDIO = 1002;//添加音频动画编码
    public static final int LAYER_TYPE_EFFECT = 1003;//添加效果动画编码
    public static final int LAYER_TYPE_MV = 1004;//添加mv动画编码

    /**
     * These message ids, 101 to 103, do not overlap the handler values 2100 and 2101.
     */
    public static final int MSG_UPDATE_VOICE_TEXT = 101; //音频转文本
    public static final int MSG_INIT_RESOURCE = 102; //初始化编辑界面素材
    public static final int MSG_DELAY = 103;
}

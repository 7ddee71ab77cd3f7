/*
 * Endpoint addresses for the app's web requests, all built from one base URL. The base comes from
 * a system property with a fallback default, and a fixed path prefix is added to it; each constant
 * then appends its own path.
 */
package com.soldalio.shortvideo.master.web;

public class RequestConstants {
    /**
     * This is computed once when the class is initialised, so the system property must be set
     * before any constant here is first read; changing it later has no effect. It is declared
     * first because static initialisers run in textual order and every constant below concatenates
     * it.
     */
    private static final String URL_HOST = System.getProperty("shortvideo.api.host", "http://api.video-service.example:808") + "/follow-video";
    public static final String URL_GET_BANNER_LIST = URL_HOST + "/get-banner-list";
    public static final String URL_GET_SOUND_LIST = URL_HOST + "/sound-list";
    public static final String URL_GET_SOUND_GROUP_LIST = URL_HOST + "/sound-group-list";
    public static final String URL_GET_MUSIC_LIST = URL_HOST + "/music-list";
    public static final String URL_GET_MUSIC_GROUP_LIST = URL_HOST + "/music-group-list";
    public static final String URL_GET_MV_LIST = URL_HOST + "/mv-list";
    public static final String URL_GET_MV_GROUP_LIST = URL_HOST + "/mv-group-list";
    public static final String URL_GET_STICKER_LIST = URL_HOST + "/sticker-list";
    public static final String URL_GET_STICKER_GROUP_LIST = URL_HOST + "/sticker-group-list";
    public static final String URL_APP_UPDATE = URL_HOST + "/app-update";
    public static final String URL_GET_CANVAS_LIST = URL_HOST + "/canvas-list";
    public static final String URL_GET_TEMPLATE_GROUP_LIST = URL_HOST + "/get-template-group";
    public static final String URL_GET_USERINFO = URL_HOST + "/get-user-info";
    public static final String URL_UPDATE_USERINFO = URL_HOST + "/update-user-info";
    public static final String URL_FEEDBACK = URL_HOST + "/feedback";
    public static final String URL_SEND_SMS = URL_HOST + "/send-sms";
    public static final String URL_MEMBER_INFO_LIST = URL_HOST + "/member-info-list";
    public static final String URL_CHECK_ORDER = URL_HOST + "/check-order";
    public static final String URL_BUY_MEMBER = URL_HOST + "/buy-member";
    public static final String URL_RECHARGE_RECORD = URL_HOST + "/recharge-record";
    public static final String URL_LOGIN = URL_HOST + "/login";
    public static final String URL_BIND_PHONE = URL_HOST + "/bind-phone";
    public static final String URL_BIND_WECHAT = URL_HOST + "/wechat-bind";
    public static final String URL_MAIN_VIDEO_LIST = URL_HOST + "/main-video-list";
    public static final String URL_GET_VIDEO_LIST = URL_HOST + "/get-video-list";
}

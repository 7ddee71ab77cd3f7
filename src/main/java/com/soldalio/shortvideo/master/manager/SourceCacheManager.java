/*
 * Keeps five resource lists (canvas, sound, music, sticker and MV groups) as short-lived caches
 * under fixed config keys. Each add method serialises the list with fastjson and wraps it in a
 * JSON object with the write time in milliseconds and the day string from DateUtils.getToday(). It
 * then passes that text through AesUtils.Encrypt and stores it with ConfigUtils.setString. The
 * matching get method reverses this and returns the list only if the stored day equals
 * DateUtils.getToday() and the entry is less than 3 hours old; otherwise it returns null. All
 * methods are static and share no state apart from the stored strings.
 */
package com.soldalio.shortvideo.master.manager;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.soldalio.shortvideo.master.model.CanvasInfo;
import com.soldalio.shortvideo.master.model.MusicGroup;
import com.soldalio.shortvideo.master.model.MvEffectsGroup;
import com.soldalio.shortvideo.master.model.SoundGroup;
import com.soldalio.shortvideo.master.model.StickerGroup;
import com.zz.utils.AesUtils;
import com.zz.utils.ConfigUtils;
import com.zz.utils.DLog;
import com.zz.utils.DateUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceCacheManager {
    public static final String TAG = "SourceCacheManager";


    /**
     * Null or empty lists are not written, so an older entry under the same key stays in place.
     * The list is stored as a JSON string inside the "list" field, so reading needs a second
     * parse.
     */
    public static void addCanvasCache(Context mContext, List<CanvasInfo> data) {
        DLog.d(TAG, "addCanvasCache");
        if (data != null && data.size() > 0) {
            try {
                JSONObject object = new JSONObject();
                // "t" feeds the age check and "day" the same-day check in getCanvasCacheData.
                object.put("t", System.currentTimeMillis());
                object.put("day", DateUtils.getToday());
                object.put("list", JSON.toJSONString(data));
                ConfigUtils.setString(mContext, "canvas_cache", AesUtils.Encrypt(object.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null if nothing is stored, if decryption gives an empty string, if the entry is
     * stale, or if org.json throws JSONException. Other exceptions, including any from
     * JSON.parseArray, are not caught here.
     */
    public static List<CanvasInfo> getCanvasCacheData(Context mContext) {
        DLog.d(TAG, "getCanvasCacheData");
        String source = ConfigUtils.getString(mContext, "canvas_cache");
        if (!TextUtils.isEmpty(source)) {
            try {
                String decrypt_s = AesUtils.Decrypt(source);
                if (!TextUtils.isEmpty(decrypt_s)) {
                    JSONObject object = new JSONObject(decrypt_s);
                    long t = object.optLong("t");
                    // 3 * 60 * 60 * 1000 = 10800000 ms. An entry written at time T is still
                    // returned at T + 10799999 but not at T + 10800000, and it also needs the
                    // stored day to match DateUtils.getToday() when read.
                    if (object.optString("day").equals(DateUtils.getToday()) && System.currentTimeMillis() - t < 3 * 60 * 60 * 1000) {
                        return JSON.parseArray(object.optString("list"), CanvasInfo.class);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes under "sound_cache" in the same layout as addCanvasCache; null or empty input leaves
     * the stored value as it was.
     */
    public static void addSoundCache(Context mContext, List<SoundGroup> data) {
        DLog.d(TAG, "addSoundCache");
        if (data != null && data.size() > 0) {
            try {
                JSONObject object = new JSONObject();
                object.put("t", System.currentTimeMillis());
                object.put("day", DateUtils.getToday());
                object.put("list", JSON.toJSONString(data));
                ConfigUtils.setString(mContext, "sound_cache", AesUtils.Encrypt(object.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same day and 3-hour checks as getCanvasCacheData, parsing "list" into SoundGroup objects;
     * null when either check fails.
     */
    public static List<SoundGroup> getSoundCacheData(Context mContext) {
        DLog.d(TAG, "getSoundCacheData");
        String source = ConfigUtils.getString(mContext, "sound_cache");
        if (!TextUtils.isEmpty(source)) {
            try {
                String decrypt_s = AesUtils.Decrypt(source);
                if (!TextUtils.isEmpty(decrypt_s)) {
                    JSONObject object = new JSONObject(decrypt_s);
                    long t = object.optLong("t");
                    if (object.optString("day").equals(DateUtils.getToday()) && System.currentTimeMillis() - t < 3 * 60 * 60 * 1000) {
                        return JSON.parseArray(object.optString("list"), SoundGroup.class);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Stores the list under "music_cache" with the same t, day and list fields.
     */
    public static void addMusicCache(Context mContext, List<MusicGroup> data) {
        DLog.d(TAG, "addMusicCache");
        if (data != null && data.size() > 0) {
            try {
                JSONObject object = new JSONObject();
                object.put("t", System.currentTimeMillis());
                object.put("day", DateUtils.getToday());
                object.put("list", JSON.toJSONString(data));
                ConfigUtils.setString(mContext, "music_cache", AesUtils.Encrypt(object.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads "music_cache" and applies the same-day and under-3-hours tests before parsing into
     * MusicGroup.
     */
    public static List<MusicGroup> getMusicCacheData(Context mContext) {
        DLog.d(TAG, "getMusicCacheData");
        String source = ConfigUtils.getString(mContext, "music_cache");
        if (!TextUtils.isEmpty(source)) {
            try {
                String decrypt_s = AesUtils.Decrypt(source);
                if (!TextUtils.isEmpty(decrypt_s)) {
                    JSONObject object = new JSONObject(decrypt_s);
                    long t = object.optLong("t");
                    if (object.optString("day").equals(DateUtils.getToday()) && System.currentTimeMillis() - t < 3 * 60 * 60 * 1000) {
                        return JSON.parseArray(object.optString("list"), MusicGroup.class);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Stores under "sticker_cache" only when the list has at least one element.
     */
    public static void addStickerCache(Context mContext, List<StickerGroup> data) {
        DLog.d(TAG, "addStickerCache");
        if (data != null && data.size() > 0) {
            try {
                JSONObject object = new JSONObject();
                object.put("t", System.currentTimeMillis());
                object.put("day", DateUtils.getToday());
                object.put("list", JSON.toJSONString(data));
                ConfigUtils.setString(mContext, "sticker_cache", AesUtils.Encrypt(object.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns StickerGroup objects from "sticker_cache" while the entry is fresh, otherwise null.
     */
    public static List<StickerGroup> getStickerCacheData(Context mContext) {
        DLog.d(TAG, "getStickerCacheData");
        String source = ConfigUtils.getString(mContext, "sticker_cache");
        if (!TextUtils.isEmpty(source)) {
            try {
                String decrypt_s = AesUtils.Decrypt(source);
                if (!TextUtils.isEmpty(decrypt_s)) {
                    JSONObject object = new JSONObject(decrypt_s);
                    long t = object.optLong("t");
                    if (object.optString("day").equals(DateUtils.getToday()) && System.currentTimeMillis() - t < 3 * 60 * 60 * 1000) {
                        return JSON.parseArray(object.optString("list"), StickerGroup.class);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes to "mv_cache", the key getMVCacheData reads, with the same encrypted layout as the
     * other caches.
     */
    public static void addMVCache(Context mContext, List<MvEffectsGroup> data) {
        DLog.d(TAG, "addStickerCache");
        if (data != null && data.size() > 0) {
            try {
                JSONObject object = new JSONObject();
                object.put("t", System.currentTimeMillis());
                object.put("day", DateUtils.getToday());
                object.put("list", JSON.toJSONString(data));
                ConfigUtils.setString(mContext, "mv_cache", AesUtils.Encrypt(object.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns MvEffectsGroup objects only for a same-day entry younger than 10800000 ms; otherwise
     * null.
     */
    public static List<MvEffectsGroup> getMVCacheData(Context mContext) {
        DLog.d(TAG, "getMVCacheData");
        String source = ConfigUtils.getString(mContext, "mv_cache");
        if (!TextUtils.isEmpty(source)) {
            try {
                String decrypt_s = AesUtils.Decrypt(source);
                if (!TextUtils.isEmpty(decrypt_s)) {
                    JSONObject object = new JSONObject(decrypt_s);
                    long t = object.optLong("t");
                    if (object.optString("day").equals(DateUtils.getToday()) && System.currentTimeMillis() - t < 3 * 60 * 60 * 1000) {
                        return JSON.parseArray(object.optString("list"), MvEffectsGroup.class);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}

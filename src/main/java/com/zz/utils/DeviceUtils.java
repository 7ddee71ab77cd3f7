/*
 * Reads screen size and device identifiers. Each identifier getter wraps its system call in a try
 * block and returns "" for a null result or any exception, logging only at debug level, so callers
 * never get null. The width and height come straight from the context's display metrics.
 */
package com.zz.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备信息工具类. The identifier getters return "" when the system refuses them (API 29+
 * keeps IMEI/IMSI from ordinary apps, API 30+ hides the MAC).
 */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    /** Screen width in px. */
    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in px. */
    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // API 26 and above use getImei, older versions getDeviceId; a missing permission
                // ends up in the catch and gives "".
                String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
                return imei == null ? "" : imei;
            }
        } catch (Exception e) {
            DLog.d(TAG, "getImei: " + e);
        }
        return "";
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // A null subscriber id, for example with no SIM, is returned as "".
                String imsi = tm.getSubscriberId();
                return imsi == null ? "" : imsi;
            }
        } catch (Exception e) {
            DLog.d(TAG, "getImsi: " + e);
        }
        return "";
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            DLog.d(TAG, "getAndroidId: " + e);
            return "";
        }
    }

    /**
     * @return the wlan0 hardware address as aa:bb:cc:dd:ee:ff, or "" when unavailable
     */
    public static String getMac(Context context) {
        try {
            // Walks every network interface and stops at the first one named wlan0, case ignored;
            // with no such interface the loop ends and "" is returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                // An interface without a hardware address gives "" at once; later interfaces are
                // not examined.
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte becomes two lowercase hex digits, with negative bytes printed
                    // unsigned, so byte -1 shows as ff.
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            DLog.d(TAG, "getMac: " + e);
        }
        return "";
    }
}

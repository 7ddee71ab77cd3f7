/*
 * Stand-in for LanSong's LanSoEditor (com.lansosdk.videoeditor). initSDK only records that the SDK
 * was initialised: it makes, reads and checks no licence key.
 */
package com.lansosdk.videoeditor;

import android.content.Context;
import android.util.Log;

public class LanSoEditor {
    private static boolean initialized;

    public static void initSDK(Context context, String keyName) {
        initialized = true;
        Log.i("LanSoEditor", "initSDK (stand-in, no licence)");
    }
}

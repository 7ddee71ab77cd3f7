/*
 * Stand-in for LanSong's LanSoEditor (com.lansosdk.videoeditor). initSDK only logs the call: it makes,
 * reads and checks no licence key.
 */
package com.lansosdk.videoeditor;

import android.content.Context;
import android.util.Log;

public class LanSoEditor {
    public static void initSDK(Context context, String keyName) {
        Log.i("LanSoEditor", "initSDK (stand-in, no licence)");
    }
}

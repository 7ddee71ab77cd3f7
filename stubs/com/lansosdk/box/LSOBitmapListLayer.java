/*
 * Stand-in for LanSong's LSOBitmapListLayer (com.lansosdk.box): subtitle pictures, each shown from
 * its key (microseconds from the layer start) until the next one.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.TreeMap;

public class LSOBitmapListLayer extends LSOLayer {
    final TreeMap<Long, Bitmap> bitmaps = new TreeMap<>();

    LSOBitmapListLayer(Map<Long, Bitmap> map) {
        super(BITMAP_LIST);
        for (Map.Entry<Long, Bitmap> e : map.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) bitmaps.put(e.getKey(), e.getValue());
        }
        if (!bitmaps.isEmpty()) bitmap = bitmaps.firstEntry().getValue();
    }
}

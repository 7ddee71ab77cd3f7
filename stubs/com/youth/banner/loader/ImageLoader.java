// Stand-in for Banner 1.4.x ImageLoader (com.youth.banner, 1.4.x not served by any registry).
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads one banner image (an element of the list given to Banner.setImages) into its view.
 */
public abstract class ImageLoader {

    /**
     * The library's ImageLoader also supplies createImageView, which this stub lacks.
     */
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}

// Stand-in for Banner 1.4.x BannerConfig (com.youth.banner, 1.4.x not served by any registry).
package com.youth.banner;

/**
 * Only CIRCLE_INDICATOR exists here; the library defines further styles.
 */
public class BannerConfig {
    /**
     * Banner style: a row of page dots over the bottom of the images.
     */
    public static final int CIRCLE_INDICATOR = 1;
}

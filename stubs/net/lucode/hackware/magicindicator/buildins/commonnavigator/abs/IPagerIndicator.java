// Stand-in for MagicIndicator's IPagerIndicator (net.lucode.hackware.magicindicator, not served by any registry).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

/**
 * Drawn over the titles of a CommonNavigator. Bounds are in the title row's coordinates: for each
 * tab the whole title and the part its content (text) covers.
 */
public interface IPagerIndicator {

    /**
     * The library passes one list of PositionData instead of two Rect lists.
     */
    void onPositionDataProvide(List<Rect> titleBounds, List<Rect> contentBounds);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}

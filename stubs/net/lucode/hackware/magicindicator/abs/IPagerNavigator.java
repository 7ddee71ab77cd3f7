// Stand-in for MagicIndicator's IPagerNavigator (net.lucode.hackware.magicindicator, not served by any registry).
package net.lucode.hackware.magicindicator.abs;

/**
 * The view a MagicIndicator shows. It receives the ViewPager's page events through the indicator.
 */
public interface IPagerNavigator {

    /**
     * The library's interface also declares notifyDataSetChanged.
     */
    void onAttachToMagicIndicator();

    void onDetachFromMagicIndicator();

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}

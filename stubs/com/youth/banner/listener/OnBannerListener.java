// Stand-in for Banner 1.4.x OnBannerListener (com.youth.banner, 1.4.x not served by any registry).
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}

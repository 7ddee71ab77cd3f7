// Stand-in for SmartRefreshLayout 1.x RefreshLayout (com.scwang.smartrefresh.layout, 1.x not served by any registry).
package com.scwang.smartrefresh.layout.api;

/**
 * The layout handed to the refresh and load-more listeners (the project only passes it along).
 */
public interface RefreshLayout {
}

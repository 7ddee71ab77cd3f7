// Stand-in for SmartRefreshLayout 1.x RefreshState (com.scwang.smartrefresh.layout, 1.x not served by any registry).
package com.scwang.smartrefresh.layout.constant;

/**
 * Only three states are kept; the library's enum has more, such as its pull-down, release and
 * finish stages.
 */
public enum RefreshState {
    None,
    Refreshing,
    Loading
}

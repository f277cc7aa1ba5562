// Stand-in for SmartRefreshLayout 1.0.x's api.RefreshLayout: the type the refresh and load-more
// callbacks receive (the SmartRefreshLayout itself). The app calls nothing on it.
package com.scwang.smartrefresh.layout.api;

/**
 * Empty here, unlike the library's interface, which declares many methods.
 */
public interface RefreshLayout {
}

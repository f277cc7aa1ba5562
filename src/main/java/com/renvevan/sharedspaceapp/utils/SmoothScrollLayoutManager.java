/*
 * Makes smooth scrolls move at a fixed physical speed, so a jump to a far position takes longer
 * than a jump to a near one. Each call builds a new LinearSmoothScroller aimed at the requested
 * position and hands it to the layout manager; nothing is kept between calls. The default
 * constructor of LinearLayoutManager lays items out vertically.
 */
package com.renvevan.sharedspaceapp.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager whose smoothScrollToPosition scrolls at a steady, visible speed
 * (used by the back-to-top buttons).
 */
public class SmoothScrollLayoutManager extends LinearLayoutManager {

    public SmoothScrollLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            // 150 / dpi ms per pixel is 150 ms per inch at any density: at 480 dpi a pixel takes
            // about 0.31 ms, so 1000 px take about 313 ms.
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // 滑动一个像素所用的毫秒数
                return 150f / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        // startSmoothScroll stops any smooth scroll still running before this one begins.
        startSmoothScroll(smoothScroller);
    }
}

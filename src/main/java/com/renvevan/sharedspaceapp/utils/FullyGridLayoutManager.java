/*
 * A GridLayoutManager subclass that adds nothing; it passes span count, orientation and
 * reverseLayout straight to the parent.
 */
package com.renvevan.sharedspaceapp.utils;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}

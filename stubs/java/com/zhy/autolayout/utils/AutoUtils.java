// Stand-in for AutoLayout's AutoUtils: rescales an inflated view tree (each view's layout width and
// height, margins, padding, and TextView text size) from the design screen to the real one.
// Design size: 720x1280 px at xhdpi, i.e. 360x640 dp; fixed here, no manifest meta-data is read.
// Every dimension is multiplied by the same factor, screen width in dp / 360, so a row keeps its
// proportions (on a 360 dp wide screen nothing changes; on a 320 dp wide one sizes become 8/9).
// Layouts are written in dp/sp as usual. The app calls it once per created row view.
package com.zhy.autolayout.utils;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AutoUtils {
    private static final float DESIGN_WIDTH_DP = 720 / 2f;

    /**
     * Scales the whole tree, including margins, padding and text size, and scales again on every
     * call; the library's autoSize sets only this view's own width and height, and tags the view
     * so that a second call leaves it unchanged.
     */
    public static void autoSize(View view) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        float factor = metrics.widthPixels / metrics.density / DESIGN_WIDTH_DP;
        scale(view, factor);
    }

    public static void auto(View view) {
        autoSize(view);
    }

    private static void scale(View view, float f) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            if (lp.width > 0) {
                lp.width = Math.round(lp.width * f);
            }
            if (lp.height > 0) {
                lp.height = Math.round(lp.height * f);
            }
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.leftMargin = Math.round(mlp.leftMargin * f);
                mlp.topMargin = Math.round(mlp.topMargin * f);
                mlp.rightMargin = Math.round(mlp.rightMargin * f);
                mlp.bottomMargin = Math.round(mlp.bottomMargin * f);
            }
            view.setLayoutParams(lp);
        }
        view.setPadding(Math.round(view.getPaddingLeft() * f), Math.round(view.getPaddingTop() * f),
                Math.round(view.getPaddingRight() * f), Math.round(view.getPaddingBottom() * f));
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * f);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scale(group.getChildAt(i), f);
            }
        }
    }
}

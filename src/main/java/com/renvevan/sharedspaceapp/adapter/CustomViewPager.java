/*
 * Behaves exactly like a plain ViewPager. Its only constructor takes attributes, which lets XML
 * layouts create it.
 */
package com.renvevan.sharedspaceapp.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager of the image preview screen.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

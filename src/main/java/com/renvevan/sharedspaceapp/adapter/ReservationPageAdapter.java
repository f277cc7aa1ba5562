/*
 * Inherits everything from TabPageAdapter. The constructor only forwards its arguments, so the
 * fragment, title and icon lists must line up by index.
 */
package com.renvevan.sharedspaceapp.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Pages of the reservation screen (one per kind of room or seat).
 */
public class ReservationPageAdapter extends TabPageAdapter {

    public ReservationPageAdapter(FragmentManager fm, List<Fragment> fragmentList, Context context, List<String> tabTitles, List<Integer> tabIcons) {
        super(fm, fragmentList, context, tabTitles, tabIcons);
    }
}

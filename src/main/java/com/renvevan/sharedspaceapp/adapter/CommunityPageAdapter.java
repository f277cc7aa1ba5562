/*
 * Adds nothing to TabPageAdapter and only forwards its arguments, so paging and getTabView behave
 * exactly as in the base class.
 */
package com.renvevan.sharedspaceapp.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Pages of the community screen; its tab views are built by CommunityFragment itself.
 */
public class CommunityPageAdapter extends TabPageAdapter {

    public CommunityPageAdapter(FragmentManager fm, List<Fragment> fragmentList, Context context, List<String> tabTitles, List<Integer> tabIcons) {
        super(fm, fragmentList, context, tabTitles, tabIcons);
    }
}

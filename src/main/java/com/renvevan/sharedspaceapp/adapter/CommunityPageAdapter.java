package com.renvevan.sharedspaceapp.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the community screen. The legacy FragmentPagerAdapter(FragmentManager) constructor
 * delivers setUserVisibleHint to the pages. Its tab views are built by CommunityFragment itself.
 */
public class CommunityPageAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragmentList;
    private List<String> tabTitles;

    public CommunityPageAdapter(FragmentManager fm, List<Fragment> fragmentList, Context context, List<String> tabTitles, List<Integer> tabIcons) {
        super(fm);
        this.fragmentList = fragmentList;
        this.tabTitles = tabTitles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }
}

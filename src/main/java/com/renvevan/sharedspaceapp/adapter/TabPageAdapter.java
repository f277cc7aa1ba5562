/*
 * Backs a ViewPager with a fixed list of fragments and builds the matching tabs. getItem and
 * getCount read the fragment list, while getPageTitle and getTabView read titles and icons at the
 * same index. The lists are kept by reference. Titles and icons need at least as many entries as
 * there are fragments, or those two methods throw IndexOutOfBoundsException.
 */
package com.renvevan.sharedspaceapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renvevan.sharedspaceapp.R;

import java.util.List;

/**
 * Pages of a tabbed screen, a title and an icon each. Built with the legacy
 * FragmentPagerAdapter(FragmentManager) constructor, so each page gets setUserVisibleHint on page
 * changes (the lazy fragments rely on it).
 */
public class TabPageAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragmentList;
    protected Context context;
    protected List<String> tabTitles;
    protected List<Integer> tabIcons;

    public TabPageAdapter(FragmentManager fm, List<Fragment> fragmentList, Context context, List<String> tabTitles, List<Integer> tabIcons) {
        // The manager asks getItem for a position only the first time that page is needed, so
        // replacing an entry later does not affect a page already created.
        super(fm);
        this.fragmentList = fragmentList;
        this.context = context;
        this.tabTitles = tabTitles;
        this.tabIcons = tabIcons;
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

    /**
     * The custom view of tab position: its icon (tab_icon) and its title (tab_title).
     */
    public View getTabView(int position) {
        // Inflated without a parent, so the root's XML layout params are dropped.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_indicator, null);
        ImageView tab_icon = view.findViewById(R.id.tab_icon);
        TextView tab_title = view.findViewById(R.id.tab_title);
        tab_icon.setImageResource(tabIcons.get(position));
        tab_title.setText(tabTitles.get(position));
        return view;
    }
}

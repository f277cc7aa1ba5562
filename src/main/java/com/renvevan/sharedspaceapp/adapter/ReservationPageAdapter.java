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
 * Pages of the reservation screen (one per kind of room or seat). The legacy
 * FragmentPagerAdapter(FragmentManager) constructor delivers setUserVisibleHint to the pages.
 */
public class ReservationPageAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragmentList;
    private Context context;
    private List<String> tabTitles;
    private List<Integer> tabIcons;

    public ReservationPageAdapter(FragmentManager fm, List<Fragment> fragmentList, Context context, List<String> tabTitles, List<Integer> tabIcons) {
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
        View view = LayoutInflater.from(context).inflate(R.layout.reservation_tab_indicator, null);
        ImageView tab_icon = view.findViewById(R.id.tab_icon);
        TextView tab_title = view.findViewById(R.id.tab_title);
        tab_icon.setImageResource(tabIcons.get(position));
        tab_title.setText(tabTitles.get(position));
        return view;
    }
}

/*
 * Pages the same way as TabPageAdapter, but builds tabs from home_tab_indicator, a layout with an
 * unread-count badge. getTabView always hides that badge, so any code that shows a count must
 * change its visibility later on the returned view.
 */
package com.renvevan.sharedspaceapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renvevan.sharedspaceapp.R;

import java.util.List;

/**
 * Pages of the home screen.
 */
public class HomePageAdapter extends TabPageAdapter {

    public HomePageAdapter(FragmentManager fm, List<Fragment> fragmentList, Context context, List<String> tabTitles, List<Integer> tabIcons) {
        super(fm, fragmentList, context, tabTitles, tabIcons);
    }

    /**
     * The custom view of tab position: its icon and title, with the unread badge hidden.
     */
    @Override
    public View getTabView(int position) {
        // Inflated without a parent, so the root's layout params from XML are dropped and the tab
        // layout decides the size.
        View view = LayoutInflater.from(context).inflate(R.layout.home_tab_indicator, null);
        ImageView tab_iv_image = view.findViewById(R.id.tab_iv_image);
        TextView tab_tv_text = view.findViewById(R.id.tab_tv_text);
        TextView txtCount = view.findViewById(R.id.txtCount);
        tab_iv_image.setImageResource(tabIcons.get(position));
        tab_tv_text.setText(tabTitles.get(position));
        txtCount.setVisibility(View.GONE);
        return view;
    }
}

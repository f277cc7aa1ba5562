package com.renvevan.sharedspaceapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.adapter.CommunityPageAdapter;
import com.renvevan.sharedspaceapp.fragment.community.ActivitiesFragment;
import com.renvevan.sharedspaceapp.fragment.community.BusinessFragment;
import com.renvevan.sharedspaceapp.fragment.community.GroupsFragment;
import com.renvevan.sharedspaceapp.fragment.community.MyQRFragment;
import com.renvevan.sharedspaceapp.fragment.community.TrendsFragment;
import com.renvevan.sharedspaceapp.utils.SpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the My QR, Trends, Activities, Business and Groups tabs over a ViewPager. The tabs and the
 * pager are built once for each view, on its first lazy fetch.
 */
public class CommunityFragment extends BaseLazyFragment {

    private ViewPager community_vp;
    /**
     * Static so that setTrendsCount can reach it without an instance. It holds the TabLayout of
     * the most recently created view, until that view is destroyed.
     */
    private static TabLayout community_tab;
    private CommunityPageAdapter communityPageAdapter;
    private List<Fragment> fragmentList;
    private List<String> tabTitles;
    private List<Integer> tabIcons;
    private View inflate;
    private TextView yellow_bar_txt;
    private boolean isfirst = true;
    private MyQRFragment myQRFragment;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         inflate = inflater.inflate(R.layout.fragment_community, null);
        initView(inflate);
        // A new view (the old one was dropped while this fragment was kept) gets its tabs and pager
        // again.
        isfirst = true;
        return inflate;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus is null when no view has focus. In that case the keyboard and
                // the soft input mode are left unchanged.
                if (activity.getCurrentFocus() != null)
                {
                    inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }

            }
        });

    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static field lets go of this view (and its activity).
        community_tab = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void initTabAndPager() {
        fragmentList = new ArrayList<>();
        myQRFragment = new MyQRFragment();
        fragmentList.add(myQRFragment);
        fragmentList.addAll(Arrays.asList(new TrendsFragment(), new ActivitiesFragment(), new BusinessFragment(), new GroupsFragment()));

        tabTitles = new ArrayList<>();
        tabTitles.add("My QR");
        tabTitles.addAll(Arrays.asList("Trends", "Activities", "Business", "Groups"));
        tabIcons = new ArrayList<>();
        tabIcons.add(R.drawable.scancode128);
        tabIcons.addAll(Arrays.asList(R.drawable.information128, R.drawable.community128, R.drawable.payment128, R.drawable.mine128));
        // The pages are this fragment's children, so they show again in the pager of a new view.
        communityPageAdapter = new CommunityPageAdapter(getChildFragmentManager(),fragmentList,getActivity(),tabTitles,tabIcons);
        community_vp.setAdapter(communityPageAdapter);
        community_tab.setupWithViewPager(community_vp);
        // A zero-height indicator hides the underline. Selection shows only through the custom
        // view's selected state.
        community_tab.setSelectedTabIndicatorHeight(0);
        TabLayout.Tab tab = community_tab.getTabAt(0);
        if (tab != null) {
            View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.home_tab_indicator, null);
            ImageView ivImage = (ImageView) tabView.findViewById(R.id.tab_iv_image);
            TextView tvText = (TextView) tabView.findViewById(R.id.tab_tv_text);
            TextView txtCount = (TextView) tabView.findViewById(R.id.txtCount);
            txtCount.setVisibility(View.GONE);

            tvText.setText(tabTitles.get(0));
            // The custom view uses scancodes128, while the adapter was given scancode128.
            ivImage.setImageResource(R.drawable.scancodes128);
            tab.setCustomView(tabView);
        }
        // This dereferences getCustomView directly, so it relies on tab 0 and its custom view both
        // existing.
        community_tab.getTabAt(0).getCustomView().setSelected(true);
    }
    /**
     * Maps i to a tab: 3 gives tab 0, 1 gives tab 1 and 2 gives tab 2. Any other i does nothing,
     * and so does a destroyed view, a null tab or view. A count of 5 shows "5", and a count of 0
     * or less hides the badge.
     */
    public static void setTrendsCount(int count, int i) {
        if (community_tab == null) {
            return;
        }
        TabLayout.Tab tab = null;
        if (i == 3) {
            tab = community_tab.getTabAt(0);
        } else if (i == 1) {
            tab = community_tab.getTabAt(1);
        } else if (i == 2) {
            tab = community_tab.getTabAt(2);
        }
        if (tab != null) {
            View tabView = tab.getCustomView();
            if (tabView != null) {
                TextView txtCount = (TextView) tabView.findViewById(R.id.txtCount);
                if (txtCount != null) {
                    if (count > 0) {
                        txtCount.setVisibility(View.VISIBLE);
                        txtCount.setText("" + count);
                    } else {
                        txtCount.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void initView(View view) {
        community_tab = (TabLayout) view.findViewById(R.id.community_tab);
        community_vp = (ViewPager) view.findViewById(R.id.community_vp);
        yellow_bar_txt = (TextView) view.findViewById(R.id.yellow_bar_txt);
        // Falls back to an empty title when no communityName is stored.
        String communityName = SpUtils.getString(getActivity(), "communityName", "");
        yellow_bar_txt.setText(communityName);
    }

    @Override
    public void fetchData() {
        // fetchData can run again on later calls. Without this flag a second adapter and tab set
        // would be built for the same view.
        if (isfirst) {
            initTabAndPager();
            isfirst = false;
        }
    }

}

/*
 * Shows two payment pages, pay-by-code and scan-and-pay, in a ViewPager driven by a TabLayout
 * whose tabs use custom icon views. onCreateView inflates and binds the tab bar and the pager, and
 * the first fetchData after each new view builds the child fragments, the adapter and the tabs. A
 * tab listener then swaps each tab's icon between its selected and unselected drawable.
 */
package com.renvevan.sharedspaceapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.adapter.PaymentPageAdapter;
import com.renvevan.sharedspaceapp.fragment.payment.PayCodeFragment;
import com.renvevan.sharedspaceapp.fragment.payment.ScanAndPayFragment;

import java.util.ArrayList;
import java.util.List;

public class PaymentFragment extends BaseLazyFragment {

    private TabLayout payment_tab;
    private ViewPager payment_vp;
    private View inflate;

    /**
     * Set to true in onCreateView and cleared by fetchData, so the tabs and the pager are built
     * once per view.
     */
    private boolean isfirst = true;

    private List<Integer> tabIcons;
    private List<String> tabTitles;
    private List<Fragment> fragmentList;

    private PaymentPageAdapter paymentPageAdapter;

    private PayCodeFragment payCodeFragment;
    private ScanAndPayFragment scanAndPayFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_payment,null);
        initView(inflate);
        // A new view (the old one was dropped while this fragment was kept) gets its tabs and pager
        // again.
        isfirst = true;
        return inflate;
    }

    /**
     * The three lists are matched by index: the fragment, title and icon at position i belong to
     * tab i, so all three must keep the same order and length.
     */
    private void initTabAndPager(){
        fragmentList = new ArrayList<>();
        payCodeFragment = new PayCodeFragment();
        scanAndPayFragment = new ScanAndPayFragment();
        fragmentList.add(payCodeFragment);
        fragmentList.add(scanAndPayFragment);

        tabTitles = new ArrayList<>();
        tabTitles.add("PayCode");
        tabTitles.add("Scan&Pay");

        tabIcons = new ArrayList<>();
        // the first tab starts selected, so it starts with its selected icon
        tabIcons.add(R.drawable.pay128);
        tabIcons.add(R.drawable.scans128);
        // The child fragment manager ties the pages to this fragment's lifecycle rather than to
        // the activity's.
        paymentPageAdapter = new PaymentPageAdapter(getChildFragmentManager(),fragmentList,getActivity(),tabTitles,tabIcons);
        payment_vp.setAdapter(paymentPageAdapter);
        payment_tab.setupWithViewPager(payment_vp);

        // setupWithViewPager has just created one tab per page from the adapter, so the custom
        // views can only be attached after it; getTabView(i) builds the view for tab i.
        for (int i = 0 ;i< fragmentList.size(); i++){
            TabLayout.Tab tab = payment_tab.getTabAt(i);
            if (tab!=null){
                tab.setCustomView(paymentPageAdapter.getTabView(i));
            }
        }
        // Marks tab 0's custom view as selected to match the pager's starting page; this needs at
        // least one tab.
        payment_tab.getTabAt(0).getCustomView().setSelected(true);
        // A selected tab shows pay128 or scan128 and an unselected tab shows pays128 or scans128;
        // positions beyond 1 keep whatever icon they have.
        payment_tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                View customView = tab.getCustomView();
                ImageView tab_icon =  customView.findViewById(R.id.tab_icon);
                switch (position){
                    case 0:
                        tab_icon.setImageResource(R.drawable.pay128);
                        break;
                    case 1:
                        tab_icon.setImageResource(R.drawable.scan128);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                View customView = tab.getCustomView();
                ImageView tab_icon =  customView.findViewById(R.id.tab_icon);
                switch (position){
                    case 0:
                        tab_icon.setImageResource(R.drawable.pays128);
                        break;
                    case 1:
                        tab_icon.setImageResource(R.drawable.scans128);
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
    private void initView(View view){
        payment_tab = view.findViewById(R.id.payment_tab);
        payment_vp = view.findViewById(R.id.payment_vp);

    }

    /**
     * Builds the pager on the first call after each onCreateView and does nothing on later calls.
     */
    @Override
    public void fetchData() {
        if (isfirst){
            initTabAndPager();
            isfirst = false;
        }
    }
}

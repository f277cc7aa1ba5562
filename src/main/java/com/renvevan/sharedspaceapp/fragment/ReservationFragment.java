/*
 * Shows five reservation categories (meeting room, working spot, sports halls, fitness room and
 * swimming pool) as ViewPager pages under a TabLayout with custom icon tabs. onCreateView inflates
 * the layout and binds the views. The first fetchData after each new view builds the child
 * fragments, the adapter and the tab views. Unlike PaymentFragment, no listener changes the icons
 * on selection.
 */
package com.renvevan.sharedspaceapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.adapter.ReservationPageAdapter;
import com.renvevan.sharedspaceapp.fragment.reservation.FitnessRoomFragment;
import com.renvevan.sharedspaceapp.fragment.reservation.MeetingRoomFragment;
import com.renvevan.sharedspaceapp.fragment.reservation.SportsFragment;
import com.renvevan.sharedspaceapp.fragment.reservation.SwimmingPoolFragment;
import com.renvevan.sharedspaceapp.fragment.reservation.WorkingSpotFragment;

import java.util.ArrayList;
import java.util.List;

public class ReservationFragment extends BaseLazyFragment{

    private TabLayout reservation_tab;
    private ViewPager reservation_vp;
    private ImageView yb_without_search;

    private View inflate;
    /**
     * Set to true in onCreateView and cleared by fetchData, so the tabs and the pager are built
     * once per view.
     */
    private boolean isfirst = true;

    private List<Integer> tabIcons;
    private List<String> tabTitles;
    private List<Fragment> fragmentList;
    private ReservationPageAdapter reservationPageAdapter;

    private MeetingRoomFragment meetingRoomFragment;
    private FitnessRoomFragment fitnessRoomFragment;
    private SwimmingPoolFragment swimmingPoolFragment;
    private WorkingSpotFragment workingSpotFragment;
    private SportsFragment sportsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_reservation,null);
        initView(inflate);
        // A new view (the old one was dropped while this fragment was kept) gets its tabs and pager
        // again.
        isfirst = true;
        return inflate;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private void initView(View view){
        reservation_tab = view.findViewById(R.id.reservation_tab);
        reservation_vp = view.findViewById(R.id.reservation_vp);
    }

    /**
     * Fragments, titles and icons are matched by index: tab i shows tabTitles[i] with tabIcons[i]
     * and pages to fragmentList[i], so a new category must be appended at the same position in all
     * three lists.
     */
    private void initTabAndPager(){

        fragmentList = new ArrayList<>();
        meetingRoomFragment = new MeetingRoomFragment();
        workingSpotFragment = new WorkingSpotFragment();
        sportsFragment = new SportsFragment();
        fitnessRoomFragment = new FitnessRoomFragment();
        swimmingPoolFragment = new SwimmingPoolFragment();
        fragmentList.add(meetingRoomFragment);
        fragmentList.add(workingSpotFragment);
        fragmentList.add(sportsFragment);
        fragmentList.add(fitnessRoomFragment);
        fragmentList.add(swimmingPoolFragment);

        tabTitles = new ArrayList<>();
        tabTitles.add("MeetingRoom");
        tabTitles.add("WorkingSpot");
        tabTitles.add("SportsHalls");
        tabTitles.add("FitnessRoom");
        tabTitles.add("SwimmingPool");


        tabIcons = new ArrayList<>();
        tabIcons.add(R.drawable.icon_meetroom);
        tabIcons.add(R.drawable.icon_workspot);
        tabIcons.add(R.drawable.icon_sportshall);
        tabIcons.add(R.drawable.icon_fitness);
        tabIcons.add(R.drawable.icon_swimming);

        // The child fragment manager ties the five pages to this fragment's lifecycle.
        reservationPageAdapter = new ReservationPageAdapter(getChildFragmentManager(),fragmentList,getActivity(),tabTitles,tabIcons);
        reservation_vp.setAdapter(reservationPageAdapter);
        reservation_tab.setupWithViewPager(reservation_vp);

        // Custom views are set after setupWithViewPager, because that call creates the tabs from
        // the adapter.
        for (int i = 0 ;i< fragmentList.size(); i++){
            TabLayout.Tab tab = reservation_tab.getTabAt(i);
            if (tab!=null){
                tab.setCustomView(reservationPageAdapter.getTabView(i));
            }
        }

        // Marks tab 0 as selected to match the pager's first page; this needs a non-empty
        // fragmentList.
        reservation_tab.getTabAt(0).getCustomView().setSelected(true);
    }

    /**
     * Builds the tabs and the pager only on the first call after each onCreateView.
     */
    @Override
    public void fetchData() {
        if (isfirst) {
            initTabAndPager();
            isfirst = false;
        }
    }

}

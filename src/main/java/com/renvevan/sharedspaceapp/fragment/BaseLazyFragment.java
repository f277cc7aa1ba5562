/*
 * Three flags decide when fetchData runs: onActivityCreated sets isViewInitiated,
 * setUserVisibleHint sets isVisibleToUser, and each then calls prepareFetchData, so the fetch
 * fires on whichever of the two events comes second.
 */
package com.renvevan.sharedspaceapp.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Lazy loading for pages of a ViewPager: fetchData runs once the page's view exists and the page
 * is visible to the user (visibility comes from the pager adapter through setUserVisibleHint).
 * Without force it runs the first time only for each view: a view built again (the pager dropped
 * the old one and kept the fragment) fetches again once shown. A subclass that passes
 * forceUpdate = true gets it on every visit.
 */
public abstract class BaseLazyFragment extends Fragment {

    protected boolean isViewInitiated;
    protected boolean isVisibleToUser;
    protected boolean isDataInitiated;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isViewInitiated = true;
        prepareFetchData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        prepareFetchData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewInitiated = false;
        // Clearing this makes the rebuilt view fetch again; left set, the new view would appear
        // without its data.
        isDataInitiated = false;
    }

    public abstract void fetchData();

    public boolean prepareFetchData() {
        return prepareFetchData(false);
    }

    /**
     * Returns true only when fetchData ran; e.g. a page made visible before its view exists
     * returns false here, and the later onActivityCreated call runs the fetch.
     */
    public boolean prepareFetchData(boolean forceUpdate) {
        if (isVisibleToUser && isViewInitiated && (!isDataInitiated || forceUpdate)) {
            fetchData();
            // Set only after fetchData returns, so a fetchData that throws leaves it false and the
            // next call tries again.
            isDataInitiated = true;
            return true;
        }
        return false;
    }
}

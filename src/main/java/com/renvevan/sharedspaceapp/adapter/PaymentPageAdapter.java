/*
 * Adds nothing to TabPageAdapter and passes its arguments straight through, so its tabs use the
 * shared tab_indicator layout.
 */
package com.renvevan.sharedspaceapp.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Pages of the payment screen (PayCode, Scan&Pay).
 */
public class PaymentPageAdapter extends TabPageAdapter {

    public PaymentPageAdapter(FragmentManager fm, List<Fragment> fragmentList, Context context, List<String> tabTitles, List<Integer> tabIcons) {
        super(fm, fragmentList, context, tabTitles, tabIcons);
    }
}

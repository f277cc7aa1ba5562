/*
 * Binds a root view to its binding class in two steps. getDataBinder maps the global layout id to
 * a local constant through a SparseIntArray, then checks the view's tag before it constructs the
 * binding. getLayoutId goes the other way, from a tag string to the layout id. Both static tables
 * are filled once in the static block and must stay in step with each other and with the switch.
 */
package com.renvevan.sharedspaceapp;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renvevan.sharedspaceapp.databinding.ActivityContactBindingImpl;
import com.renvevan.sharedspaceapp.databinding.ActivityReportBindingImpl;

import java.util.HashMap;

/**
 * Maps the app's two binding layouts to their binding classes (the data-binding compiler's output,
 * written by hand). A layout is recognised by the tag on its root view, "layout/&lt;name&gt;_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    private static final int LAYOUT_ACTIVITYCONTACT = 1;

    private static final int LAYOUT_ACTIVITYREPORT = 2;

    /**
     * SparseIntArray.get returns 0 for an unknown key, which is why the local constants start at 1
     * and the check is > 0.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

    private static final HashMap<String, Integer> LAYOUT_ID_BY_TAG = new HashMap<String, Integer>(2);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_contact, LAYOUT_ACTIVITYCONTACT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_report, LAYOUT_ACTIVITYREPORT);
        LAYOUT_ID_BY_TAG.put("layout/activity_contact_0", R.layout.activity_contact);
        LAYOUT_ID_BY_TAG.put("layout/activity_report_0", R.layout.activity_report);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        // A known layout whose root view has a different tag falls through to null rather than
        // binding the wrong class.
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            switch (localizedLayoutId) {
                case LAYOUT_ACTIVITYCONTACT:
                    if ("layout/activity_contact_0".equals(tag)) {
                        return new ActivityContactBindingImpl(component, view);
                    }
                    break;
                case LAYOUT_ACTIVITYREPORT:
                    if ("layout/activity_report_0".equals(tag)) {
                        return new ActivityReportBindingImpl(component, view);
                    }
                    break;
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Neither layout has a merge root, so there is never more than one root view to bind.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag and an unknown tag both give 0, meaning no layout.
        if (tag == null) {
            return 0;
        }
        Integer layoutId = LAYOUT_ID_BY_TAG.get(tag);
        return layoutId == null ? 0 : layoutId;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // The layouts declare no variables.
        return null;
    }
}

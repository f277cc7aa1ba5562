/*
 * Concrete binding for activity_contact. The public constructor collects the views through
 * mapBindings, the private one casts and stores them, and a single dirty-flag word records whether
 * a rebind is pending. The class has no variables and observes no fields, so rebinding only clears
 * that flag.
 */
package com.renvevan.sharedspaceapp.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renvevan.sharedspaceapp.R;
import com.zhy.autolayout.AutoLinearLayout;

public class ActivityContactBindingImpl extends ActivityContactBinding   {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // btn_cancel goes in slot 1 of the bindings array and the root in slot 0, which is why
        // mapBindings is asked for 2 slots.
        sViewsWithIds.put(R.id.btn_cancel, 1);
    }
    @NonNull
    private final AutoLinearLayout mboundView0;

    public ActivityContactBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ActivityContactBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            );
        this.mboundView0 = (AutoLinearLayout) bindings[0];
        // Clearing the root's own tag and then tagging the root with this binding lets later
        // lookups on that view find this instance.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // By this point the field initializer has set every bit of mDirtyFlags; invalidateAll
        // narrows it to bit 0 and requests the first rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

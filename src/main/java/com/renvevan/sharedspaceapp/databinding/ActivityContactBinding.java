/*
 * Gives typed access to the activity_contact layout through one exposed view, btnCancel, which the
 * constructor sets once. The static inflate and bind methods create the concrete binding. Each
 * overload without a component argument passes DataBindingUtil's default component on to the
 * deprecated overload that takes one. That overload calls the ViewDataBinding helpers with
 * R.layout.activity_contact.
 */
package com.renvevan.sharedspaceapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renvevan.sharedspaceapp.R;

public abstract class ActivityContactBinding extends ViewDataBinding {
  @NonNull
  public final TextView btnCancel;

  /**
   * Subclasses pass the view they already found in the layout, and the local field count goes
   * straight to ViewDataBinding.
   */
  protected ActivityContactBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView btnCancel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCancel = btnCancel;
  }

  @NonNull
  public static ActivityContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityContactBinding>inflateInternal(inflater, R.layout.activity_contact, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the layout is inflated with a null root and is not attached, so the caller
    // must add getRoot() to a container itself.
    return ViewDataBinding.<ActivityContactBinding>inflateInternal(inflater, R.layout.activity_contact, null, false, component);
  }

  public static ActivityContactBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityContactBinding bind(@NonNull View view, @Nullable Object component) {
    // The ViewDataBinding lookup is keyed by R.layout.activity_contact, and the binding it returns
    // is cast to this type.
    return (ActivityContactBinding)bind(component, view, R.layout.activity_contact);
  }
}

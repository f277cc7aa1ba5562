/*
 * Gives typed access to the activity_report layout through three views that the constructor sets
 * once: the back image, the RecyclerView and the submit text. The static inflate and bind methods
 * create the concrete binding. Each overload without a component argument passes DataBindingUtil's
 * default component on to the deprecated overload that takes one. That overload calls the
 * ViewDataBinding helpers with R.layout.activity_report.
 */
package com.renvevan.sharedspaceapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevan.sharedspaceapp.R;

public abstract class ActivityReportBinding extends ViewDataBinding {
  @NonNull
  public final ImageView reportBack;

  @NonNull
  public final RecyclerView reportRv;

  @NonNull
  public final TextView reportSubmit;

  /**
   * The three views arrive in the order report_back, report_rv, report_submit, which matches the
   * slots the subclass reads from its bindings array.
   */
  protected ActivityReportBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView reportBack, RecyclerView reportRv, TextView reportSubmit) {
    super(_bindingComponent, _root, _localFieldCount);
    this.reportBack = reportBack;
    this.reportRv = reportRv;
    this.reportSubmit = reportSubmit;
  }

  @NonNull
  public static ActivityReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityReportBinding>inflateInternal(inflater, R.layout.activity_report, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add getRoot() to a window
    // or container.
    return ViewDataBinding.<ActivityReportBinding>inflateInternal(inflater, R.layout.activity_report, null, false, component);
  }

  public static ActivityReportBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityReportBinding bind(@NonNull View view, @Nullable Object component) {
    // The lookup is keyed by R.layout.activity_report, and the binding it returns is cast to this
    // type.
    return (ActivityReportBinding)bind(component, view, R.layout.activity_report);
  }
}

/*
 * Wraps the activity_main layout, whose root is a LinearLayout, in an object with one typed field
 * per required child view. The children are a toolbar, tabs, a RecyclerView, status and hint
 * texts, a batch bar with its buttons, and the record frame with its icon, circle and pulse ring.
 * Callers get an instance either from an inflate overload, which inflates the layout and then
 * delegates to bind, or by calling bind on a tree they already have. bind checks all sixteen ids
 * in declaration order and fails fast with the resource name of the first one missing. Once built,
 * the binding never changes which views it refers to.
 */
package com.ixririo.imaquickrecord.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.ixririo.imaquickrecord.R;

/**
 * Implementing ViewBinding lets code that handles bindings generically reach the root view through
 * getRoot.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, so callers cannot swap the root.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is final and assigned once in the constructor. Reading a field is therefore
   * a plain field access, with no view lookup at call time.
   */
  @NonNull
  public final LinearLayout batchBar;

  @NonNull
  public final MaterialButton btnBatchDelete;

  /**
   * btnRecord is declared as a FrameLayout, not a button, so it must be found under that id as a
   * FrameLayout or a subclass of it.
   */
  @NonNull
  public final FrameLayout btnRecord;

  @NonNull
  public final MaterialButton btnSelectAll;

  @NonNull
  public final MaterialButton btnSelectMode;

  @NonNull
  public final ImageView ivRecordIcon;

  @NonNull
  public final FrameLayout micCircle;

  @NonNull
  public final RecyclerView rvFiles;

  @NonNull
  public final TabLayout tabList;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvElapsed;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvGestureHint;

  @NonNull
  public final TextView tvListTitle;

  @NonNull
  public final TextView tvStatus;

  /**
   * viewPulseRing is typed as a plain View, so any view class under that id satisfies the lookup.
   */
  @NonNull
  public final View viewPulseRing;

  /**
   * Private so instances come only from bind, after every child lookup has returned non-null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout batchBar,
      @NonNull MaterialButton btnBatchDelete, @NonNull FrameLayout btnRecord,
      @NonNull MaterialButton btnSelectAll, @NonNull MaterialButton btnSelectMode,
      @NonNull ImageView ivRecordIcon, @NonNull FrameLayout micCircle, @NonNull RecyclerView rvFiles,
      @NonNull TabLayout tabList, @NonNull MaterialToolbar toolbar, @NonNull TextView tvElapsed,
      @NonNull TextView tvEmpty, @NonNull TextView tvGestureHint, @NonNull TextView tvListTitle,
      @NonNull TextView tvStatus, @NonNull View viewPulseRing) {
    this.rootView = rootView;
    this.batchBar = batchBar;
    this.btnBatchDelete = btnBatchDelete;
    this.btnRecord = btnRecord;
    this.btnSelectAll = btnSelectAll;
    this.btnSelectMode = btnSelectMode;
    this.ivRecordIcon = ivRecordIcon;
    this.micCircle = micCircle;
    this.rvFiles = rvFiles;
    this.tabList = tabList;
    this.toolbar = toolbar;
    this.tvElapsed = tvElapsed;
    this.tvEmpty = tvEmpty;
    this.tvGestureHint = tvGestureHint;
    this.tvListTitle = tvListTitle;
    this.tvStatus = tvStatus;
    this.viewPulseRing = viewPulseRing;
  }

  /**
   * Returns the root as LinearLayout, a covariant narrowing of ViewBinding's View return type.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload: no parent, so no container layout params and no attaching.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here on purpose: the parent, when given, only supplies layout params.
    // The attach happens in addView below, so root stays the inflated layout root rather than the
    // parent that inflate would return with true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated tree. Its root must be a LinearLayout, or the cast in the return
   * throws ClassCastException.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Setting id before each lookup keeps it equal to the failing id when the block is left.
      id = R.id.batchBar;
      // findChildViewById is generic and its cast is unchecked, so a view of another class under
      // this id shows up as a ClassCastException at this assignment, not as null.
      LinearLayout batchBar = ViewBindings.findChildViewById(rootView, id);
      if (batchBar == null) {
        break missingId;
      }

      id = R.id.btnBatchDelete;
      MaterialButton btnBatchDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchDelete == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      FrameLayout btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.btnSelectAll;
      MaterialButton btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.btnSelectMode;
      MaterialButton btnSelectMode = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectMode == null) {
        break missingId;
      }

      id = R.id.ivRecordIcon;
      ImageView ivRecordIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRecordIcon == null) {
        break missingId;
      }

      id = R.id.micCircle;
      FrameLayout micCircle = ViewBindings.findChildViewById(rootView, id);
      if (micCircle == null) {
        break missingId;
      }

      id = R.id.rvFiles;
      RecyclerView rvFiles = ViewBindings.findChildViewById(rootView, id);
      if (rvFiles == null) {
        break missingId;
      }

      id = R.id.tabList;
      TabLayout tabList = ViewBindings.findChildViewById(rootView, id);
      if (tabList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvElapsed;
      TextView tvElapsed = ViewBindings.findChildViewById(rootView, id);
      if (tvElapsed == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvGestureHint;
      TextView tvGestureHint = ViewBindings.findChildViewById(rootView, id);
      if (tvGestureHint == null) {
        break missingId;
      }

      id = R.id.tvListTitle;
      TextView tvListTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvListTitle == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.viewPulseRing;
      View viewPulseRing = ViewBindings.findChildViewById(rootView, id);
      if (viewPulseRing == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeed, so no field of the new binding is null.
      return new ActivityMainBinding((LinearLayout) rootView, batchBar, btnBatchDelete, btnRecord,
          btnSelectAll, btnSelectMode, ivRecordIcon, micCircle, rvFiles, tabList, toolbar,
          tvElapsed, tvEmpty, tvGestureHint, tvListTitle, tvStatus, viewPulseRing);
    }
    // For example, a layout without tvEmpty passes the first eleven checks and leaves id as
    // R.id.tvEmpty. The message then ends in a name of the form package:id/tvEmpty.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here keeps callers from ever holding a binding with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the activity_recording_panel layout, a FrameLayout root holding a close button, a mic
 * image inside a circle and hit area, elapsed, hint and status texts, and a pulse ring view.
 * Inflating goes through an inflate overload into bind, which finds the eight required children
 * one by one and constructs the binding only when all are present. Otherwise it throws with the
 * resource name of the first missing id. The fields are final, so a binding stays tied to the tree
 * it was made from.
 */
package com.ixririo.imaquickrecord.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixririo.imaquickrecord.R;

/**
 * As a ViewBinding, it gives generic callers the root view through getRoot.
 */
public final class ActivityRecordingPanelBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The public final fields are set once by the private constructor and read directly by callers.
   */
  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageView ivMic;

  @NonNull
  public final FrameLayout micCircle;

  @NonNull
  public final FrameLayout micHitArea;

  @NonNull
  public final TextView tvElapsed;

  @NonNull
  public final TextView tvGestureHint;

  @NonNull
  public final TextView tvPanelStatus;

  @NonNull
  public final View viewPulseRing;

  /**
   * Only bind calls this, and only once every child has been found.
   */
  private ActivityRecordingPanelBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnClose, @NonNull ImageView ivMic, @NonNull FrameLayout micCircle,
      @NonNull FrameLayout micHitArea, @NonNull TextView tvElapsed,
      @NonNull TextView tvGestureHint, @NonNull TextView tvPanelStatus,
      @NonNull View viewPulseRing) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.ivMic = ivMic;
    this.micCircle = micCircle;
    this.micHitArea = micHitArea;
    this.tvElapsed = tvElapsed;
    this.tvGestureHint = tvGestureHint;
    this.tvPanelStatus = tvPanelStatus;
    this.viewPulseRing = viewPulseRing;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecordingPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with no attaching, so the root gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecordingPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent, if any, only provides layout params. addView below
    // does the attaching and root stays the layout's own root. With attachToParent true, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.activity_recording_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root passed in must be a FrameLayout, or the cast on the return throws ClassCastException.
   */
  @NonNull
  public static ActivityRecordingPanelBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // id is assigned before each lookup so that on a break it names the view that was not found.
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.ivMic;
      ImageView ivMic = ViewBindings.findChildViewById(rootView, id);
      if (ivMic == null) {
        break missingId;
      }

      id = R.id.micCircle;
      FrameLayout micCircle = ViewBindings.findChildViewById(rootView, id);
      if (micCircle == null) {
        break missingId;
      }

      id = R.id.micHitArea;
      FrameLayout micHitArea = ViewBindings.findChildViewById(rootView, id);
      if (micHitArea == null) {
        break missingId;
      }

      id = R.id.tvElapsed;
      TextView tvElapsed = ViewBindings.findChildViewById(rootView, id);
      if (tvElapsed == null) {
        break missingId;
      }

      id = R.id.tvGestureHint;
      TextView tvGestureHint = ViewBindings.findChildViewById(rootView, id);
      if (tvGestureHint == null) {
        break missingId;
      }

      id = R.id.tvPanelStatus;
      TextView tvPanelStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPanelStatus == null) {
        break missingId;
      }

      id = R.id.viewPulseRing;
      View viewPulseRing = ViewBindings.findChildViewById(rootView, id);
      if (viewPulseRing == null) {
        break missingId;
      }

      // All eight lookups succeeded, so every field of the binding is non-null.
      return new ActivityRecordingPanelBinding((FrameLayout) rootView, btnClose, ivMic, micCircle,
          micHitArea, tvElapsed, tvGestureHint, tvPanelStatus, viewPulseRing);
    }
    // For example, if micHitArea is missing, the first three lookups pass and the message names
    // package:id/micHitArea. Throwing means no partly filled binding is ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

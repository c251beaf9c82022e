/*
 * Wraps the stealth recording layout so callers reach its close button, stealth button and two
 * text views as typed fields instead of repeated view lookups. Both inflate overloads build the
 * view tree and hand it to bind. bind searches for each required child, stops at the first one
 * absent, and calls the private constructor only when all four were found, so every instance holds
 * non-null views. getRoot returns the same FrameLayout that bind received.
 */
package com.ixririo.imaquickrecord.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ixririo.imaquickrecord.R;

public final class ActivityRecordingStealthBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final MaterialButton btnStealth;

  @NonNull
  public final TextView tvStealthElapsed;

  @NonNull
  public final TextView tvStealthHint;

  /**
   * Private, so instances come only from bind, after every child has been located.
   */
  private ActivityRecordingStealthBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnClose, @NonNull MaterialButton btnStealth,
      @NonNull TextView tvStealthElapsed, @NonNull TextView tvStealthHint) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnStealth = btnStealth;
    this.tvStealthElapsed = tvStealthElapsed;
    this.tvStealthHint = tvStealthHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecordingStealthBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout parameters from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecordingStealthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the parent only supplies layout parameters and
    // the addView below does any attaching; attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_recording_stealth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecordingStealthBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which is reported in the exception.
    int id;
    // Children are checked in declaration order, so if several are absent the exception names the
    // earliest, e.g. btnClose before btnStealth.
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnStealth;
      MaterialButton btnStealth = ViewBindings.findChildViewById(rootView, id);
      if (btnStealth == null) {
        break missingId;
      }

      id = R.id.tvStealthElapsed;
      TextView tvStealthElapsed = ViewBindings.findChildViewById(rootView, id);
      if (tvStealthElapsed == null) {
        break missingId;
      }

      id = R.id.tvStealthHint;
      TextView tvStealthHint = ViewBindings.findChildViewById(rootView, id);
      if (tvStealthHint == null) {
        break missingId;
      }

      // The cast expects the layout's root to be a FrameLayout; any other root type fails here
      // with a ClassCastException rather than the missing-view message.
      return new ActivityRecordingStealthBinding((FrameLayout) rootView, btnClose, btnStealth,
          tvStealthElapsed, tvStealthHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the activity_lock_setup layout, whose root is a
 * ScrollView, so callers can reach its six buttons and six text views without repeated lookups.
 * Both inflate overloads build the layout and hand the root to bind. bind looks up each required
 * child by id in a fixed order and either builds the holder or throws, naming the first id it
 * could not find. All fields are final and set once in the private constructor, so a binding keeps
 * pointing at the tree it was bound to.
 */
package com.ixririo.imaquickrecord.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ixririo.imaquickrecord.R;

/**
 * Implementing ViewBinding lets generic code ask any binding for its root view without knowing its
 * concrete class.
 */
public final class ActivityLockSetupBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it with its ScrollView type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The view fields are public final: callers read them directly, and the references cannot be
   * replaced after binding.
   */
  @NonNull
  public final MaterialButton btnGoAutostart;

  @NonNull
  public final MaterialButton btnGoBattery;

  @NonNull
  public final MaterialButton btnGoMic;

  @NonNull
  public final MaterialButton btnGoNotif;

  @NonNull
  public final MaterialButton btnGoTile;

  @NonNull
  public final MaterialButton btnRunSetup;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvStepAutostart;

  @NonNull
  public final TextView tvStepBattery;

  @NonNull
  public final TextView tvStepMic;

  @NonNull
  public final TextView tvStepNotif;

  @NonNull
  public final TextView tvStepTile;

  /**
   * Private, so bind is the only way to get an instance, and bind calls this only after every
   * lookup has returned a non-null view.
   */
  private ActivityLockSetupBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnGoAutostart, @NonNull MaterialButton btnGoBattery,
      @NonNull MaterialButton btnGoMic, @NonNull MaterialButton btnGoNotif,
      @NonNull MaterialButton btnGoTile, @NonNull MaterialButton btnRunSetup,
      @NonNull TextView tvHint, @NonNull TextView tvStepAutostart,
      @NonNull TextView tvStepBattery, @NonNull TextView tvStepMic, @NonNull TextView tvStepNotif,
      @NonNull TextView tvStepTile) {
    this.rootView = rootView;
    this.btnGoAutostart = btnGoAutostart;
    this.btnGoBattery = btnGoBattery;
    this.btnGoMic = btnGoMic;
    this.btnGoNotif = btnGoNotif;
    this.btnGoTile = btnGoTile;
    this.btnRunSetup = btnRunSetup;
    this.tvHint = tvHint;
    this.tvStepAutostart = tvStepAutostart;
    this.tvStepBattery = tvStepBattery;
    this.tvStepMic = tvStepMic;
    this.tvStepNotif = tvStepNotif;
    this.tvStepTile = tvStepTile;
  }

  /**
   * Narrows the interface's View return type to ScrollView, which Java allows through covariant
   * return types.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no layout params from a container and is left
   * detached.
   */
  @NonNull
  public static ActivityLockSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLockSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is wanted. The parent still supplies
    // layout params for the root, and the addView below does the attaching, so root stays the
    // layout's own root. Inflating with true would return the parent instead.
    View root = inflater.inflate(R.layout.activity_lock_setup, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also accepts a tree inflated elsewhere. Its root must be a ScrollView, or the cast on the
   * return throws ClassCastException.
   */
  @NonNull
  public static ActivityLockSetupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // id is assigned before each lookup rather than after, so on a break it still holds the id
      // that failed.
      id = R.id.btnGoAutostart;
      MaterialButton btnGoAutostart = ViewBindings.findChildViewById(rootView, id);
      if (btnGoAutostart == null) {
        break missingId;
      }

      id = R.id.btnGoBattery;
      MaterialButton btnGoBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnGoBattery == null) {
        break missingId;
      }

      id = R.id.btnGoMic;
      MaterialButton btnGoMic = ViewBindings.findChildViewById(rootView, id);
      if (btnGoMic == null) {
        break missingId;
      }

      id = R.id.btnGoNotif;
      MaterialButton btnGoNotif = ViewBindings.findChildViewById(rootView, id);
      if (btnGoNotif == null) {
        break missingId;
      }

      id = R.id.btnGoTile;
      MaterialButton btnGoTile = ViewBindings.findChildViewById(rootView, id);
      if (btnGoTile == null) {
        break missingId;
      }

      id = R.id.btnRunSetup;
      MaterialButton btnRunSetup = ViewBindings.findChildViewById(rootView, id);
      if (btnRunSetup == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvStepAutostart;
      TextView tvStepAutostart = ViewBindings.findChildViewById(rootView, id);
      if (tvStepAutostart == null) {
        break missingId;
      }

      id = R.id.tvStepBattery;
      TextView tvStepBattery = ViewBindings.findChildViewById(rootView, id);
      if (tvStepBattery == null) {
        break missingId;
      }

      id = R.id.tvStepMic;
      TextView tvStepMic = ViewBindings.findChildViewById(rootView, id);
      if (tvStepMic == null) {
        break missingId;
      }

      id = R.id.tvStepNotif;
      TextView tvStepNotif = ViewBindings.findChildViewById(rootView, id);
      if (tvStepNotif == null) {
        break missingId;
      }

      id = R.id.tvStepTile;
      TextView tvStepTile = ViewBindings.findChildViewById(rootView, id);
      if (tvStepTile == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded, which is what makes the @NonNull fields
      // hold.
      return new ActivityLockSetupBinding((ScrollView) rootView, btnGoAutostart, btnGoBattery,
          btnGoMic, btnGoNotif, btnGoTile, btnRunSetup, tvHint, tvStepAutostart, tvStepBattery,
          tvStepMic, tvStepNotif, tvStepTile);
    }
    // For example, if tvHint were absent, the six button lookups pass and id is R.id.tvHint.
    // getResourceName then gives a name of the form package:id/tvHint for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a caller never receives a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

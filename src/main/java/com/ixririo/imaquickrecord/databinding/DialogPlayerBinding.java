/*
 * Binds the player dialog layout: play/pause and two skip buttons, a seek bar, a speed spinner,
 * and position, duration and title text views, each exposed as a final public field. The flow
 * matches the other bindings: inflate creates the tree, may attach it to a parent, and calls bind.
 * bind resolves the eight children one by one and throws as soon as one is absent, so a returned
 * binding never holds a null view.
 */
package com.ixririo.imaquickrecord.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ixririo.imaquickrecord.R;

public final class DialogPlayerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPlayPause;

  @NonNull
  public final MaterialButton btnSkipBack;

  @NonNull
  public final MaterialButton btnSkipFwd;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final Spinner spinnerSpeed;

  @NonNull
  public final TextView tvDur;

  @NonNull
  public final TextView tvPlayerTitle;

  @NonNull
  public final TextView tvPos;

  /**
   * Private and reached only from bind, so every field is set once, here, from lookups that
   * already succeeded.
   */
  private DialogPlayerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPlayPause, @NonNull MaterialButton btnSkipBack,
      @NonNull MaterialButton btnSkipFwd, @NonNull SeekBar seekBar, @NonNull Spinner spinnerSpeed,
      @NonNull TextView tvDur, @NonNull TextView tvPlayerTitle, @NonNull TextView tvPos) {
    this.rootView = rootView;
    this.btnPlayPause = btnPlayPause;
    this.btnSkipBack = btnSkipBack;
    this.btnSkipFwd = btnSkipFwd;
    this.seekBar = seekBar;
    this.spinnerSpeed = spinnerSpeed;
    this.tvDur = tvDur;
    this.tvPlayerTitle = tvPlayerTitle;
    this.tvPos = tvPos;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, leaving the caller to place getRoot where it is
    // needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets parent supply layout parameters without adding the
    // view; the separate addView does the adding, and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlayerBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which is reported in the exception.
    int id;
    // Lookups run in declaration order, e.g. if seekBar and tvPos are both absent, the break
    // happens at seekBar and only seekBar's resource name appears in the exception.
    missingId: {
      id = R.id.btnPlayPause;
      MaterialButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnSkipBack;
      MaterialButton btnSkipBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipBack == null) {
        break missingId;
      }

      id = R.id.btnSkipFwd;
      MaterialButton btnSkipFwd = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipFwd == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.spinnerSpeed;
      Spinner spinnerSpeed = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSpeed == null) {
        break missingId;
      }

      id = R.id.tvDur;
      TextView tvDur = ViewBindings.findChildViewById(rootView, id);
      if (tvDur == null) {
        break missingId;
      }

      id = R.id.tvPlayerTitle;
      TextView tvPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerTitle == null) {
        break missingId;
      }

      id = R.id.tvPos;
      TextView tvPos = ViewBindings.findChildViewById(rootView, id);
      if (tvPos == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type throws ClassCastException at this
      // cast.
      return new DialogPlayerBinding((LinearLayout) rootView, btnPlayPause, btnSkipBack, btnSkipFwd,
          seekBar, spinnerSpeed, tvDur, tvPlayerTitle, tvPos);
    }
    // Turns the failing numeric id into its resource name so the exception says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds one row of the recording list: a play button, a selection checkbox, a content area, a
 * rename field and name and meta text views. inflate creates the row and passes it to bind, which
 * finds each child below the root and builds the binding only when all six exist. A lookup does
 * not depend on visibility, so a child that is hidden or gone is still found and its field is
 * still non-null.
 */
package com.ixririo.imaquickrecord.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixririo.imaquickrecord.R;

public final class ItemRecordingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnPlay;

  @NonNull
  public final CheckBox cbSelect;

  @NonNull
  public final LinearLayout contentArea;

  @NonNull
  public final EditText etRename;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvName;

  /**
   * Private, so rows are bound only through bind, which has already verified each child.
   */
  private ItemRecordingBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnPlay,
      @NonNull CheckBox cbSelect, @NonNull LinearLayout contentArea, @NonNull EditText etRename,
      @NonNull TextView tvMeta, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.cbSelect = cbSelect;
    this.contentArea = contentArea;
    this.etRename = etRename;
    this.tvMeta = tvMeta;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a row with no parent, so its XML layout parameters are not applied until something
    // adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing a parent with attachToParent false gives the row its parent's layout parameters
    // without adding it, the form a RecyclerView needs, since the RecyclerView adds rows itself.
    View root = inflater.inflate(R.layout.item_recording, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecordingBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which is reported in the exception.
    int id;
    // The first absent child in declaration order ends the search, so btnPlay is reported before
    // cbSelect and so on.
    missingId: {
      id = R.id.btnPlay;
      ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.cbSelect;
      CheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSelect == null) {
        break missingId;
      }

      id = R.id.contentArea;
      LinearLayout contentArea = ViewBindings.findChildViewById(rootView, id);
      if (contentArea == null) {
        break missingId;
      }

      id = R.id.etRename;
      EditText etRename = ViewBindings.findChildViewById(rootView, id);
      if (etRename == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The row's root must be a LinearLayout; any other type throws ClassCastException here.
      return new ItemRecordingBinding((LinearLayout) rootView, btnPlay, cbSelect, contentArea,
          etRename, tvMeta, tvName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

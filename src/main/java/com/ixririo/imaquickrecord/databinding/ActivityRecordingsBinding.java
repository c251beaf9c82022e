/*
 * Binds the recordings list screen as final public fields: a toolbar, a tab strip, a title, a
 * RecyclerView, an empty-state text and a batch bar with select-mode, select-all and delete
 * buttons. inflate builds the tree without attaching it, optionally adds it to the parent, and
 * passes it to bind. bind looks up the nine children in a fixed order and constructs the binding
 * only when all are present. getRoot hands back the LinearLayout root for placing the whole
 * screen.
 */
package com.ixririo.imaquickrecord.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class ActivityRecordingsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, unlike the child views, which are public
   * fields.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A container bound alongside its buttons; the buttons are found by their own ids from the root,
   * not through this field.
   */
  @NonNull
  public final LinearLayout batchBar;

  @NonNull
  public final MaterialButton btnBatchDelete;

  @NonNull
  public final MaterialButton btnSelectAll;

  @NonNull
  public final MaterialButton btnSelectMode;

  @NonNull
  public final RecyclerView rvFiles;

  @NonNull
  public final TabLayout tabList;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvListTitle;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked every
   * argument for null.
   */
  private ActivityRecordingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout batchBar, @NonNull MaterialButton btnBatchDelete,
      @NonNull MaterialButton btnSelectAll, @NonNull MaterialButton btnSelectMode,
      @NonNull RecyclerView rvFiles, @NonNull TabLayout tabList,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvEmpty,
      @NonNull TextView tvListTitle) {
    this.rootView = rootView;
    this.batchBar = batchBar;
    this.btnBatchDelete = btnBatchDelete;
    this.btnSelectAll = btnSelectAll;
    this.btnSelectMode = btnSelectMode;
    this.rvFiles = rvFiles;
    this.tabList = tabList;
    this.toolbar = toolbar;
    this.tvEmpty = tvEmpty;
    this.tvListTitle = tvListTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecordingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root's layout parameters from the XML are not applied, since inflation
    // has no parent to generate them from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecordingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here whatever the caller asks, so attaching happens only through
    // addView below, and only when parent is non-null.
    View root = inflater.inflate(R.layout.activity_recordings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecordingsBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which is reported in the exception.
    int id;
    // When the block is left, id always holds the id of the lookup that just failed, e.g. if only
    // tvEmpty is absent, the first seven lookups succeed, id is R.id.tvEmpty at the break, and the
    // message names that resource.
    missingId: {
      id = R.id.batchBar;
      LinearLayout batchBar = ViewBindings.findChildViewById(rootView, id);
      if (batchBar == null) {
        break missingId;
      }

      id = R.id.btnBatchDelete;
      MaterialButton btnBatchDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchDelete == null) {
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

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvListTitle;
      TextView tvListTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvListTitle == null) {
        break missingId;
      }

      // Requires the layout's root to be a LinearLayout; otherwise this cast throws
      // ClassCastException.
      return new ActivityRecordingsBinding((LinearLayout) rootView, batchBar, btnBatchDelete,
          btnSelectAll, btnSelectMode, rvFiles, tabList, toolbar, tvEmpty, tvListTitle);
    }
    // Reached only through a break, so id is never left at an earlier, successful lookup's value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

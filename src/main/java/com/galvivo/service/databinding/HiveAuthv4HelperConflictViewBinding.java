/*
 * Binds the views of the hive_authv4_helper_conflict_view layout: the ConstraintLayout root plus
 * three TextViews for the main button, the sub button and the title. inflate creates the layout,
 * attaches it to a parent when asked, and hands the root to bind. bind looks up each view by id
 * and builds the binding only when all three are found. Otherwise it throws a NullPointerException
 * naming the first id it could not find.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvivo.service.R;

import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of the hive_authv4_helper_conflict_view layout: the message and its two buttons.
 */
public final class HiveAuthv4HelperConflictViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView hiveHelperConflictDialogMainButton;

  @NonNull
  public final TextView hiveHelperConflictDialogSubButton;

  @NonNull
  public final TextView hiveHelperConflictDialogTitle;

  private HiveAuthv4HelperConflictViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView hiveHelperConflictDialogMainButton,
      @NonNull TextView hiveHelperConflictDialogSubButton,
      @NonNull TextView hiveHelperConflictDialogTitle) {
    this.rootView = rootView;
    this.hiveHelperConflictDialogMainButton = hiveHelperConflictDialogMainButton;
    this.hiveHelperConflictDialogSubButton = hiveHelperConflictDialogSubButton;
    this.hiveHelperConflictDialogTitle = hiveHelperConflictDialogTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HiveAuthv4HelperConflictViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiveAuthv4HelperConflictViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the view afterwards. When attachToParent is true, parent
    // must be non-null or addView throws.
    View root = inflater.inflate(R.layout.hive_authv4_helper_conflict_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HiveAuthv4HelperConflictViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is updated before each lookup, so after a break it holds the id of the view that was
      // not found.
      id = R.id.hive_helper_conflict_dialog_main_button;
      // findChildViewById searches rootView's children and returns null when no view has this id.
      TextView hiveHelperConflictDialogMainButton = ViewBindings.findChildViewById(rootView, id);
      if (hiveHelperConflictDialogMainButton == null) {
        break missingId;
      }

      id = R.id.hive_helper_conflict_dialog_sub_button;
      TextView hiveHelperConflictDialogSubButton = ViewBindings.findChildViewById(rootView, id);
      if (hiveHelperConflictDialogSubButton == null) {
        break missingId;
      }

      id = R.id.hive_helper_conflict_dialog_title;
      TextView hiveHelperConflictDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (hiveHelperConflictDialogTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new HiveAuthv4HelperConflictViewBinding((ConstraintLayout) rootView,
          hiveHelperConflictDialogMainButton, hiveHelperConflictDialogSubButton,
          hiveHelperConflictDialogTitle);
    }
    // getResourceName gives the full package:type/entry form, so the message names, for example,
    // the id hive_helper_conflict_dialog_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

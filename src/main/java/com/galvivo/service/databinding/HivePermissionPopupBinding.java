/*
 * Binds the hive_permission_popup layout, a RelativeLayout root holding a title, a message, a
 * scrollable content area, a top Space and a button area, into eight typed fields. inflate builds
 * the root and passes it to bind. bind finds the eight children in declaration order and only then
 * builds the instance, so a partly bound popup never exists. Callers work with these fields after
 * binding; nothing here holds further state.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvivo.service.R;
import com.galvivo.ui.view.MaxHeightScrollView;

import androidx.viewbinding.ViewBindings;

public final class HivePermissionPopupBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as TextView even though its name says button; popupButtonMainButton, a FrameLayout, is a
   * separate view with its own id.
   */
  @NonNull
  public final TextView hivePermissionDialogMainButton;

  @NonNull
  public final TextView hivePermissionDialogMessage;

  @NonNull
  public final TextView hivePermissionDialogTitle;

  /**
   * Looked up from the root like every other field, not through hivePermissionScrollView, so
   * binding succeeds wherever it sits under the root.
   */
  @NonNull
  public final LinearLayout hivePermissionScrollContentLinear;

  /**
   * MaxHeightScrollView comes from com.galvivo.ui.view; the cast in bind fails if the layout
   * declares this id with another view class.
   */
  @NonNull
  public final MaxHeightScrollView hivePermissionScrollView;

  /**
   * A Space view, so it draws nothing, yet it is bound like the others and its absence still makes
   * bind fail.
   */
  @NonNull
  public final Space hivePermissionTopMargin;

  @NonNull
  public final RelativeLayout popupButtonAreaLayout;

  @NonNull
  public final FrameLayout popupButtonMainButton;

  private HivePermissionPopupBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView hivePermissionDialogMainButton,
      @NonNull TextView hivePermissionDialogMessage, @NonNull TextView hivePermissionDialogTitle,
      @NonNull LinearLayout hivePermissionScrollContentLinear,
      @NonNull MaxHeightScrollView hivePermissionScrollView, @NonNull Space hivePermissionTopMargin,
      @NonNull RelativeLayout popupButtonAreaLayout,
      @NonNull FrameLayout popupButtonMainButton) {
    this.rootView = rootView;
    this.hivePermissionDialogMainButton = hivePermissionDialogMainButton;
    this.hivePermissionDialogMessage = hivePermissionDialogMessage;
    this.hivePermissionDialogTitle = hivePermissionDialogTitle;
    this.hivePermissionScrollContentLinear = hivePermissionScrollContentLinear;
    this.hivePermissionScrollView = hivePermissionScrollView;
    this.hivePermissionTopMargin = hivePermissionTopMargin;
    this.popupButtonAreaLayout = popupButtonAreaLayout;
    this.popupButtonMainButton = popupButtonMainButton;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HivePermissionPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HivePermissionPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation leaves attaching to the check below and uses parent only for layout params; asking
    // to attach with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.hive_permission_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HivePermissionPopupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Eight lookups run in field order. For example, if only popup_button_area_layout is missing,
    // seven assignments to id run, the seventh lookup returns null, and the error names
    // popup_button_area_layout.
    missingId: {
      id = R.id.hive_permission_dialog_main_button;
      TextView hivePermissionDialogMainButton = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (hivePermissionDialogMainButton == null) {
        break missingId;
      }

      id = R.id.hive_permission_dialog_message;
      TextView hivePermissionDialogMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (hivePermissionDialogMessage == null) {
        break missingId;
      }

      id = R.id.hive_permission_dialog_title;
      TextView hivePermissionDialogTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (hivePermissionDialogTitle == null) {
        break missingId;
      }

      id = R.id.hive_permission_scroll_content_linear;
      LinearLayout hivePermissionScrollContentLinear = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (hivePermissionScrollContentLinear == null) {
        break missingId;
      }

      id = R.id.hive_permission_scroll_view;
      MaxHeightScrollView hivePermissionScrollView = (MaxHeightScrollView) ViewBindings.findChildViewById(rootView, id);
      if (hivePermissionScrollView == null) {
        break missingId;
      }

      id = R.id.hive_permission_top_margin;
      Space hivePermissionTopMargin = (Space) ViewBindings.findChildViewById(rootView, id);
      if (hivePermissionTopMargin == null) {
        break missingId;
      }

      id = R.id.popup_button_area_layout;
      RelativeLayout popupButtonAreaLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (popupButtonAreaLayout == null) {
        break missingId;
      }

      id = R.id.popup_button_main_button;
      FrameLayout popupButtonMainButton = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (popupButtonMainButton == null) {
        break missingId;
      }

      return new HivePermissionPopupBinding((RelativeLayout) rootView,
          hivePermissionDialogMainButton, hivePermissionDialogMessage, hivePermissionDialogTitle,
          hivePermissionScrollContentLinear, hivePermissionScrollView, hivePermissionTopMargin,
          popupButtonAreaLayout, popupButtonMainButton);
    }
    // Reached only through a break, so id always holds the one whose lookup just returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

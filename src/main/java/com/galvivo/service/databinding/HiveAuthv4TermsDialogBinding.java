/*
 * Wraps the hive_authv4_terms_dialog layout, whose LinearLayout root holds a close button, a
 * HiveWebView and a plain ProgressBar spinner. Callers get an instance from inflate, or from bind
 * on a view they already have. bind finds all three children before the constructor runs, so an
 * instance exists only with every field pointing at a real view.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvivo.core.webview.HiveWebView;
import com.galvivo.service.R;
import com.galvivo.ui.view.HiveAnimationButton;

import androidx.viewbinding.ViewBindings;

public final class HiveAuthv4TermsDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HiveAnimationButton hiveAuthv4CloseButton;

  @NonNull
  public final HiveWebView hiveAuthv4Webview;

  @NonNull
  public final ProgressBar hiveAuthv4WebviewSpinner;

  private HiveAuthv4TermsDialogBinding(@NonNull LinearLayout rootView,
      @NonNull HiveAnimationButton hiveAuthv4CloseButton, @NonNull HiveWebView hiveAuthv4Webview,
      @NonNull ProgressBar hiveAuthv4WebviewSpinner) {
    this.rootView = rootView;
    this.hiveAuthv4CloseButton = hiveAuthv4CloseButton;
    this.hiveAuthv4Webview = hiveAuthv4Webview;
    this.hiveAuthv4WebviewSpinner = hiveAuthv4WebviewSpinner;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HiveAuthv4TermsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no container: the returned root is not attached to any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiveAuthv4TermsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the parent only supplies layout params, and the addView below
    // does the attaching when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.hive_authv4_terms_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HiveAuthv4TermsDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run close button, then webview, then spinner, and the first null stops the rest, so
    // a layout lacking both webview and spinner is reported as missing hive_authv4_webview only.
    missingId: {
      id = R.id.hive_authv4_close_button;
      HiveAnimationButton hiveAuthv4CloseButton = (HiveAnimationButton) ViewBindings.findChildViewById(rootView, id);
      if (hiveAuthv4CloseButton == null) {
        break missingId;
      }

      id = R.id.hive_authv4_webview;
      HiveWebView hiveAuthv4Webview = (HiveWebView) ViewBindings.findChildViewById(rootView, id);
      if (hiveAuthv4Webview == null) {
        break missingId;
      }

      id = R.id.hive_authv4_webview_spinner;
      ProgressBar hiveAuthv4WebviewSpinner = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (hiveAuthv4WebviewSpinner == null) {
        break missingId;
      }

      // A root that is not a LinearLayout ends in a ClassCastException here, not in the
      // missing-view error.
      return new HiveAuthv4TermsDialogBinding((LinearLayout) rootView, hiveAuthv4CloseButton,
          hiveAuthv4Webview, hiveAuthv4WebviewSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

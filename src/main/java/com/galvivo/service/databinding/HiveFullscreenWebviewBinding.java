/*
 * Binds the hive_fullscreen_webview layout, a LinearLayout root with a close button and a
 * HiveWebView, to two typed fields. The inflate overloads build the root view and pass it to bind,
 * which is also the entry point for a view inflated elsewhere.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvivo.core.webview.HiveWebView;
import com.galvivo.service.R;
import com.galvivo.ui.view.HiveAnimationButton;

import androidx.viewbinding.ViewBindings;

public final class HiveFullscreenWebviewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HiveAnimationButton hiveCloseButton;

  @NonNull
  public final HiveWebView hiveWebview;

  private HiveFullscreenWebviewBinding(@NonNull LinearLayout rootView,
      @NonNull HiveAnimationButton hiveCloseButton, @NonNull HiveWebView hiveWebview) {
    this.rootView = rootView;
    this.hiveCloseButton = hiveCloseButton;
    this.hiveWebview = hiveWebview;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HiveFullscreenWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiveFullscreenWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent when one is given, but the view is added only when
    // attachToParent is true, and that path needs parent to be non-null.
    View root = inflater.inflate(R.layout.hive_fullscreen_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HiveFullscreenWebviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // With two required views, the message names hive_close_button if that one is absent and
    // hive_webview otherwise; resource names come back in package:type/entry form.
    missingId: {
      id = R.id.hive_close_button;
      HiveAnimationButton hiveCloseButton = (HiveAnimationButton) ViewBindings.findChildViewById(rootView, id);
      if (hiveCloseButton == null) {
        break missingId;
      }

      id = R.id.hive_webview;
      HiveWebView hiveWebview = (HiveWebView) ViewBindings.findChildViewById(rootView, id);
      if (hiveWebview == null) {
        break missingId;
      }

      return new HiveFullscreenWebviewBinding((LinearLayout) rootView, hiveCloseButton,
          hiveWebview);
    }
    // getResourceName turns the int id into its full resource name so the error message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

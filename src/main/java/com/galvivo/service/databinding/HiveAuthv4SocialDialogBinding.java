/*
 * Gives typed access to the views of the hive_authv4_social_dialog layout: a ConstraintLayout root
 * with a close button, a progress bar and a HiveWebView. Both inflate overloads end in bind, which
 * finds every child by id once, so the public fields are set when the object is built and never
 * change afterwards.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;

import com.galvivo.core.webview.HiveWebView;
import com.galvivo.service.R;
import com.galvivo.ui.view.HiveAnimationButton;

import androidx.viewbinding.ViewBindings;

public final class HiveAuthv4SocialDialogBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final HiveAnimationButton closeButton;

  @NonNull
  public final ContentLoadingProgressBar progressBar;

  @NonNull
  public final HiveWebView webView;

  private HiveAuthv4SocialDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull HiveAnimationButton closeButton, @NonNull ContentLoadingProgressBar progressBar,
      @NonNull HiveWebView webView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.progressBar = progressBar;
    this.webView = webView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HiveAuthv4SocialDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the root gets no layout params from a parent and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiveAuthv4SocialDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false, so its layout params apply while attaching
    // stays a separate step; attachToParent true with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.hive_authv4_social_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HiveAuthv4SocialDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups stop at the first null: with closeButton present but progressBar absent, id holds
    // R.id.progressBar at the break, the webview is never searched, and the exception names the
    // progressBar entry.
    missingId: {
      id = R.id.closeButton;
      HiveAnimationButton closeButton = (HiveAnimationButton) ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.webView;
      HiveWebView webView = (HiveWebView) ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new HiveAuthv4SocialDialogBinding((ConstraintLayout) rootView, closeButton,
          progressBar, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

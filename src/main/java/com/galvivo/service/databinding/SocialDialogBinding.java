/*
 * Binds the social_dialog layout, whose LinearLayout root holds a top bar, a back-to-game label
 * and arrow image, a bottom webview area, a ProgressBar and a HiveWebView, into typed fields. bind
 * finds six children by id and takes the seventh field, socialDialogRoot, from the root view
 * itself, so the root is exposed twice. The inflate overloads only create the root and hand it to
 * bind.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.galvivo.core.webview.HiveWebView;
import com.galvivo.service.R;

import androidx.viewbinding.ViewBindings;

public final class SocialDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView socialBackToGame;

  @NonNull
  public final AppCompatImageView socialBackToGameArrow;

  /**
   * Despite the Webview in its name this is a RelativeLayout; the HiveWebView itself is
   * socialHiveWebview.
   */
  @NonNull
  public final RelativeLayout socialDialogBottomWebview;

  /**
   * Same object as rootView: bind fills it by casting the root, not by an id lookup, so it equals
   * getRoot().
   */
  @NonNull
  public final LinearLayout socialDialogRoot;

  @NonNull
  public final RelativeLayout socialDialogTopBar;

  @NonNull
  public final ProgressBar socialHiveSpinner;

  @NonNull
  public final HiveWebView socialHiveWebview;

  private SocialDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView socialBackToGame,
      @NonNull AppCompatImageView socialBackToGameArrow,
      @NonNull RelativeLayout socialDialogBottomWebview, @NonNull LinearLayout socialDialogRoot,
      @NonNull RelativeLayout socialDialogTopBar, @NonNull ProgressBar socialHiveSpinner,
      @NonNull HiveWebView socialHiveWebview) {
    this.rootView = rootView;
    this.socialBackToGame = socialBackToGame;
    this.socialBackToGameArrow = socialBackToGameArrow;
    this.socialDialogBottomWebview = socialDialogBottomWebview;
    this.socialDialogRoot = socialDialogRoot;
    this.socialDialogTopBar = socialDialogTopBar;
    this.socialHiveSpinner = socialHiveSpinner;
    this.socialHiveWebview = socialHiveWebview;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SocialDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SocialDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; addView below attaches when asked and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.social_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SocialDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Six id lookups, with the root cast between the third and fourth; only the lookups can break
    // out, so the root field is never reported missing.
    missingId: {
      id = R.id.social_BackToGame;
      TextView socialBackToGame = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (socialBackToGame == null) {
        break missingId;
      }

      id = R.id.social_BackToGameArrow;
      AppCompatImageView socialBackToGameArrow = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (socialBackToGameArrow == null) {
        break missingId;
      }

      id = R.id.social_DialogBottomWebview;
      RelativeLayout socialDialogBottomWebview = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (socialDialogBottomWebview == null) {
        break missingId;
      }

      // Taken straight from the root; if rootView is not a LinearLayout this cast throws
      // ClassCastException before the last three lookups run, while a view missing among the first
      // three is reported first.
      LinearLayout socialDialogRoot = (LinearLayout) rootView;

      id = R.id.social_DialogTopBar;
      RelativeLayout socialDialogTopBar = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (socialDialogTopBar == null) {
        break missingId;
      }

      id = R.id.social_HiveSpinner;
      ProgressBar socialHiveSpinner = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (socialHiveSpinner == null) {
        break missingId;
      }

      id = R.id.social_HiveWebview;
      HiveWebView socialHiveWebview = (HiveWebView) ViewBindings.findChildViewById(rootView, id);
      if (socialHiveWebview == null) {
        break missingId;
      }

      return new SocialDialogBinding((LinearLayout) rootView, socialBackToGame,
          socialBackToGameArrow, socialDialogBottomWebview, socialDialogRoot, socialDialogTopBar,
          socialHiveSpinner, socialHiveWebview);
    }
    // For example, a layout with everything but social_HiveSpinner breaks on the fifth lookup with
    // id set to R.id.social_HiveSpinner, and that is the name reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the hive_consent_mode layout to typed fields. Both inflate overloads build the view tree
 * from the layout and pass its root to bind. bind looks up each required child by id and keeps
 * them in final fields, together with the root ConstraintLayout. Callers add getRoot() to their
 * screen and reach the views through the public fields. bind stops with a NullPointerException
 * that names the first id it cannot find, so a layout change that drops or renames one of these
 * ids fails at bind time instead of leaving a null view.
 */
package com.galvivo.analytics.consentmode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galvivo.analytics.consentmode.R;
import com.galvivo.ui.view.HiveAnimationButton;

import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of the hive_consent_mode layout: title, form list, the two buttons, the privacy
 * policy link and the close button.
 */
public final class HiveConsentModeBinding {
  /**
   * Returned by getRoot. bind casts the given root to ConstraintLayout, so the layout's top
   * element must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final HiveAnimationButton hiveConsentModeButtonClose;

  @NonNull
  public final TextView hiveConsentModeMainButton;

  @NonNull
  public final TextView hiveConsentModePrivacyPolicy;

  @NonNull
  public final RecyclerView hiveConsentModeRecyclerView;

  @NonNull
  public final TextView hiveConsentModeSubButton;

  @NonNull
  public final TextView hiveConsentModeTitle;

  /**
   * Private, so instances come only from bind, after every required view has been found.
   */
  private HiveConsentModeBinding(@NonNull ConstraintLayout rootView,
      @NonNull HiveAnimationButton hiveConsentModeButtonClose,
      @NonNull TextView hiveConsentModeMainButton, @NonNull TextView hiveConsentModePrivacyPolicy,
      @NonNull RecyclerView hiveConsentModeRecyclerView, @NonNull TextView hiveConsentModeSubButton,
      @NonNull TextView hiveConsentModeTitle) {
    this.rootView = rootView;
    this.hiveConsentModeButtonClose = hiveConsentModeButtonClose;
    this.hiveConsentModeMainButton = hiveConsentModeMainButton;
    this.hiveConsentModePrivacyPolicy = hiveConsentModePrivacyPolicy;
    this.hiveConsentModeRecyclerView = hiveConsentModeRecyclerView;
    this.hiveConsentModeSubButton = hiveConsentModeSubButton;
    this.hiveConsentModeTitle = hiveConsentModeTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HiveConsentModeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing. The root's layout parameters from the XML are
    // therefore not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiveConsentModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the root by hand when asked. This way bind
    // receives the layout's own root rather than the parent. With attachToParent true, parent must
    // not be null.
    View root = inflater.inflate(R.layout.hive_consent_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HiveConsentModeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Each lookup first stores its id in id, so a break reports exactly that id. Their order
      // decides which view is named when several are missing.
      id = R.id.hive_consent_mode_button_close;
      HiveAnimationButton hiveConsentModeButtonClose = ViewBindings.findChildViewById(rootView, id);
      if (hiveConsentModeButtonClose == null) {
        break missingId;
      }

      id = R.id.hive_consent_mode_main_button;
      TextView hiveConsentModeMainButton = ViewBindings.findChildViewById(rootView, id);
      if (hiveConsentModeMainButton == null) {
        break missingId;
      }

      id = R.id.hive_consent_mode_privacy_policy;
      TextView hiveConsentModePrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (hiveConsentModePrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.hive_consent_mode_recycler_view;
      RecyclerView hiveConsentModeRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (hiveConsentModeRecyclerView == null) {
        break missingId;
      }

      id = R.id.hive_consent_mode_sub_button;
      TextView hiveConsentModeSubButton = ViewBindings.findChildViewById(rootView, id);
      if (hiveConsentModeSubButton == null) {
        break missingId;
      }

      id = R.id.hive_consent_mode_title;
      TextView hiveConsentModeTitle = ViewBindings.findChildViewById(rootView, id);
      if (hiveConsentModeTitle == null) {
        break missingId;
      }

      // Reached only when all six lookups found their view.
      return new HiveConsentModeBinding((ConstraintLayout) rootView, hiveConsentModeButtonClose,
          hiveConsentModeMainButton, hiveConsentModePrivacyPolicy, hiveConsentModeRecyclerView,
          hiveConsentModeSubButton, hiveConsentModeTitle);
    }
    // getResourceName gives the id's full package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

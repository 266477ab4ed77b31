/*
 * Binds the hive_permission_content layout, whose LinearLayout root holds one required TextView,
 * and exposes that text view as a field.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvivo.service.R;

import androidx.viewbinding.ViewBindings;

public final class HivePermissionContentBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by bind among the root's descendants; it is the only child this binding requires.
   */
  @NonNull
  public final TextView hivePermissionStringTextView;

  private HivePermissionContentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView hivePermissionStringTextView) {
    this.rootView = rootView;
    this.hivePermissionStringTextView = hivePermissionStringTextView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HivePermissionContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HivePermissionContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached during inflation; with attachToParent true the parent is required
    // and receives the view through addView.
    View root = inflater.inflate(R.layout.hive_permission_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HivePermissionContentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Only one lookup guards the block, so any failure reports hive_permission_string_text_view.
    missingId: {
      id = R.id.hive_permission_string_text_view;
      TextView hivePermissionStringTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (hivePermissionStringTextView == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the view passed in is not a LinearLayout.
      return new HivePermissionContentBinding((LinearLayout) rootView, hivePermissionStringTextView
      );
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

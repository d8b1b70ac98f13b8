/*
 * Binds the form_element_image layout: divider, error text, an image label and an ImageView
 * holding the value, all under a LinearLayout root. Inflation goes through bind, which finds each
 * child by ID in order and throws a NullPointerException naming the first one missing. The main
 * layout is the exception: it is taken from the root rather than looked up. As a result
 * formElementMainLayout and getRoot return the same object, and the layout file needs no
 * formElementMainLayout ID.
 */
package com.seldato.kformmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.seldato.kformmaster.R;

public final class FormElementImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View formElementDivider;

  @NonNull
  public final AppCompatTextView formElementError;

  @NonNull
  public final AppCompatTextView formElementImageLabel;

  /**
   * Set from the root itself in bind, not from an ID lookup.
   */
  @NonNull
  public final LinearLayout formElementMainLayout;

  @NonNull
  public final ImageView formElementValue;

  private FormElementImageBinding(@NonNull LinearLayout rootView,
      @NonNull View formElementDivider, @NonNull AppCompatTextView formElementError,
      @NonNull AppCompatTextView formElementImageLabel,
      @NonNull LinearLayout formElementMainLayout, @NonNull ImageView formElementValue) {
    this.rootView = rootView;
    this.formElementDivider = formElementDivider;
    this.formElementError = formElementError;
    this.formElementImageLabel = formElementImageLabel;
    this.formElementMainLayout = formElementMainLayout;
    this.formElementValue = formElementValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormElementImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormElementImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated root, not the parent, is what bind receives.
    View root = inflater.inflate(R.layout.form_element_image, parent, false);
    // The parent must be non-null when attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormElementImageBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so the exception at the end can name the view that was
    // missing.
    int id;
    missingId: {
      id = R.id.formElementDivider;
      View formElementDivider = rootView.findViewById(id);
      if (formElementDivider == null) {
        break missingId;
      }

      id = R.id.formElementError;
      AppCompatTextView formElementError = (AppCompatTextView) rootView.findViewById(id);
      if (formElementError == null) {
        break missingId;
      }

      id = R.id.formElementImageLabel;
      AppCompatTextView formElementImageLabel = (AppCompatTextView) rootView.findViewById(id);
      if (formElementImageLabel == null) {
        break missingId;
      }

      // The root view itself is the main layout
      LinearLayout formElementMainLayout = (LinearLayout) rootView;

      // The main-layout step does no lookup and leaves id holding formElementImageLabel's ID; it
      // is reassigned here, so a failure below names formElementValue.
      id = R.id.formElementValue;
      ImageView formElementValue = (ImageView) rootView.findViewById(id);
      if (formElementValue == null) {
        break missingId;
      }

      // Both casts of the root, here and for the main layout, throw ClassCastException if the root
      // is not a LinearLayout.
      return new FormElementImageBinding((LinearLayout) rootView, formElementDivider,
          formElementError, formElementImageLabel, formElementMainLayout, formElementValue);
    }
    // getResourceName turns the failed numeric ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds the views of the slider form row layout in typed final fields: a title, an error text, a
 * divider, a progress text and a seek bar inside a LinearLayout. inflate creates the layout
 * without attaching it, adds it to the parent only on request, then calls bind. bind looks up each
 * child by ID in a fixed order and throws on the first one missing. Only a fully resolved set of
 * views reaches the private constructor, so every public field is non-null.
 */
package com.seldato.kformmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.seldato.kformmaster.R;
import com.seldato.kformmaster.widget.IconTextView;

public final class FormElementSliderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View formElementDivider;

  @NonNull
  public final AppCompatTextView formElementError;

  @NonNull
  public final LinearLayout formElementMainLayout;

  /**
   * formElementProgress and formElementError have the same type, so only their IDs tell them
   * apart. If the two IDs were swapped in the layout, binding would still succeed with the roles
   * reversed.
   */
  @NonNull
  public final AppCompatTextView formElementProgress;

  @NonNull
  public final IconTextView formElementTitle;

  @NonNull
  public final AppCompatSeekBar formElementValue;

  private FormElementSliderBinding(@NonNull LinearLayout rootView, @NonNull View formElementDivider,
      @NonNull AppCompatTextView formElementError,
      @NonNull LinearLayout formElementMainLayout, @NonNull AppCompatTextView formElementProgress,
      @NonNull IconTextView formElementTitle, @NonNull AppCompatSeekBar formElementValue) {
    this.rootView = rootView;
    this.formElementDivider = formElementDivider;
    this.formElementError = formElementError;
    this.formElementMainLayout = formElementMainLayout;
    this.formElementProgress = formElementProgress;
    this.formElementTitle = formElementTitle;
    this.formElementValue = formElementValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormElementSliderBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without container-derived LayoutParams until it is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormElementSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the returned view is the layout root that bind expects. The
    // later addView needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.form_element_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormElementSliderBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out
    // and its ID is reported.
    int id;
    missingId: {
      // Checks run divider, error, main layout, progress, title, value. With both
      // formElementProgress and formElementValue absent, only formElementProgress is reported.
      id = R.id.formElementDivider;
      View formElementDivider = rootView.findViewById(id);
      if (formElementDivider == null) {
        break missingId;
      }

      id = R.id.formElementError;
      AppCompatTextView formElementError = rootView.findViewById(id);
      if (formElementError == null) {
        break missingId;
      }

      id = R.id.formElementMainLayout;
      LinearLayout formElementMainLayout = rootView.findViewById(id);
      if (formElementMainLayout == null) {
        break missingId;
      }

      id = R.id.formElementProgress;
      AppCompatTextView formElementProgress = rootView.findViewById(id);
      if (formElementProgress == null) {
        break missingId;
      }

      id = R.id.formElementTitle;
      IconTextView formElementTitle = rootView.findViewById(id);
      if (formElementTitle == null) {
        break missingId;
      }

      id = R.id.formElementValue;
      AppCompatSeekBar formElementValue = rootView.findViewById(id);
      if (formElementValue == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if the layout's top element is
      // some other type.
      return new FormElementSliderBinding((LinearLayout) rootView, formElementDivider, formElementError,
          formElementMainLayout, formElementProgress, formElementTitle, formElementValue);
    }
    // getResourceName turns the failing integer ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

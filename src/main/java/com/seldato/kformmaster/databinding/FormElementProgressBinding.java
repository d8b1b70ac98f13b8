/*
 * Binds form_element_progress: divider, error text, a main LinearLayout, a RelativeLayout, an
 * IconTextView title and a ProgressBar stored as the value. The two inflate methods differ only in
 * whether a parent is given, and both hand the new root to bind. bind resolves the six children in
 * a fixed order and builds the binding through the private constructor, or throws a
 * NullPointerException naming the first ID it could not find. A view whose ID matches but whose
 * class does not fails earlier, with a ClassCastException from the cast.
 */
package com.seldato.kformmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.seldato.kformmaster.R;
import com.seldato.kformmaster.widget.IconTextView;

public final class FormElementProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View formElementDivider;

  @NonNull
  public final AppCompatTextView formElementError;

  @NonNull
  public final LinearLayout formElementMainLayout;

  @NonNull
  public final RelativeLayout formElementRelativeLayout;

  @NonNull
  public final IconTextView formElementTitle;

  @NonNull
  public final ProgressBar formElementValue;

  private FormElementProgressBinding(@NonNull LinearLayout rootView,
      @NonNull View formElementDivider, @NonNull AppCompatTextView formElementError,
      @NonNull LinearLayout formElementMainLayout,
      @NonNull RelativeLayout formElementRelativeLayout,
      @NonNull IconTextView formElementTitle, @NonNull ProgressBar formElementValue) {
    this.rootView = rootView;
    this.formElementDivider = formElementDivider;
    this.formElementError = formElementError;
    this.formElementMainLayout = formElementMainLayout;
    this.formElementRelativeLayout = formElementRelativeLayout;
    this.formElementTitle = formElementTitle;
    this.formElementValue = formElementValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormElementProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormElementProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the progress layout root; the parent only
    // shapes its layout params.
    View root = inflater.inflate(R.layout.form_element_progress, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormElementProgressBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so the code after the block knows which view was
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

      id = R.id.formElementMainLayout;
      LinearLayout formElementMainLayout = (LinearLayout) rootView.findViewById(id);
      if (formElementMainLayout == null) {
        break missingId;
      }

      id = R.id.formElementRelativeLayout;
      // The cast assumes a RelativeLayout or subclass carries this ID; another view type throws
      // ClassCastException here.
      RelativeLayout formElementRelativeLayout = (RelativeLayout) rootView.findViewById(id);
      if (formElementRelativeLayout == null) {
        break missingId;
      }

      id = R.id.formElementTitle;
      IconTextView formElementTitle = (IconTextView) rootView.findViewById(id);
      if (formElementTitle == null) {
        break missingId;
      }

      id = R.id.formElementValue;
      ProgressBar formElementValue = (ProgressBar) rootView.findViewById(id);
      if (formElementValue == null) {
        break missingId;
      }

      // The root is cast without a check, so a non-LinearLayout root fails with ClassCastException
      // after all lookups succeed.
      return new FormElementProgressBinding((LinearLayout) rootView, formElementDivider,
          formElementError, formElementMainLayout, formElementRelativeLayout, formElementTitle,
          formElementValue);
    }
    // Reached only by a break; the message uses the full resource name of the ID that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

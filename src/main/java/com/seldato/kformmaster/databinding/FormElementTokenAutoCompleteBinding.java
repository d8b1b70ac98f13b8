/*
 * Binds the token auto-complete form row layout to typed final fields under a LinearLayout root.
 * The value control is an ItemsCompletionView, shown alongside a title, an error text, a divider
 * and an inner main layout. inflate creates the layout, optionally adds it to a parent, and passes
 * the root to bind. bind resolves each child by ID in a fixed order and throws naming the first
 * one it cannot find.
 */
package com.seldato.kformmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.seldato.kformmaster.R;
import com.seldato.kformmaster.token.ItemsCompletionView;
import com.seldato.kformmaster.widget.IconTextView;

public final class FormElementTokenAutoCompleteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View formElementDivider;

  @NonNull
  public final AppCompatTextView formElementError;

  @NonNull
  public final LinearLayout formElementMainLayout;

  @NonNull
  public final IconTextView formElementTitle;

  /**
   * The declared type fixes what bind accepts: a view of any other class under this ID throws
   * ClassCastException on assignment instead of being reported as missing.
   */
  @NonNull
  public final ItemsCompletionView formElementValue;

  private FormElementTokenAutoCompleteBinding(@NonNull LinearLayout rootView,
      @NonNull View formElementDivider, @NonNull AppCompatTextView formElementError,
      @NonNull LinearLayout formElementMainLayout, @NonNull IconTextView formElementTitle,
      @NonNull ItemsCompletionView formElementValue) {
    this.rootView = rootView;
    this.formElementDivider = formElementDivider;
    this.formElementError = formElementError;
    this.formElementMainLayout = formElementMainLayout;
    this.formElementTitle = formElementTitle;
    this.formElementValue = formElementValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormElementTokenAutoCompleteBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes produce no LayoutParams until it is placed
    // in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormElementTokenAutoCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the return value stays the layout root. Attaching by
    // addView requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.form_element_token_auto_complete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormElementTokenAutoCompleteBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out
    // and its ID is reported.
    int id;
    missingId: {
      // Lookup order is divider, error, main layout, title, value; if error and value are both
      // absent, the error text's ID is the one reported.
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

      id = R.id.formElementTitle;
      IconTextView formElementTitle = rootView.findViewById(id);
      if (formElementTitle == null) {
        break missingId;
      }

      id = R.id.formElementValue;
      ItemsCompletionView formElementValue = rootView.findViewById(id);
      if (formElementValue == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new FormElementTokenAutoCompleteBinding((LinearLayout) rootView, formElementDivider,
          formElementError, formElementMainLayout, formElementTitle, formElementValue);
    }
    // id is the ID whose lookup came back null, converted to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

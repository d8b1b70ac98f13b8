/*
 * Wraps the views of the segmented inline-title form row layout in typed final fields, so callers
 * reach each child without searching the view tree again. Either inflate overload creates the
 * layout and passes its root to bind. bind resolves every child by ID, stops at the first one that
 * is absent, and hands the found views to the private constructor. Once built, an instance does
 * not change, and getRoot returns the outer LinearLayout that was inflated or supplied.
 */
package com.seldato.kformmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.seldato.kformmaster.R;
import com.seldato.kformmaster.widget.IconTextView;
import com.seldato.kformmaster.widget.SegmentedGroup;

public final class FormElementSegmentedInlineTitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The two radio buttons get fields of their own, apart from formElementValue, so callers can set
   * their text or checked state directly without searching the group's children.
   */
  @NonNull
  public final RadioButton button21;

  @NonNull
  public final RadioButton button22;

  @NonNull
  public final View formElementDivider;

  @NonNull
  public final AppCompatTextView formElementError;

  @NonNull
  public final LinearLayout formElementMainLayout;

  @NonNull
  public final IconTextView formElementTitle;

  @NonNull
  public final SegmentedGroup formElementValue;

  private FormElementSegmentedInlineTitleBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton button21, @NonNull RadioButton button22,
      @NonNull View formElementDivider, @NonNull AppCompatTextView formElementError,
      @NonNull LinearLayout formElementMainLayout, @NonNull IconTextView formElementTitle,
      @NonNull SegmentedGroup formElementValue) {
    this.rootView = rootView;
    this.button21 = button21;
    this.button22 = button22;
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
  public static FormElementSegmentedInlineTitleBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build LayoutParams from, so the root's
    // layout_ attributes are dropped and whoever adds the view later must give it params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormElementSegmentedInlineTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed here in every case, so inflate returns the layout's own root rather than
    // parent, and attaching is left to addView below. A true attachToParent with a null parent
    // therefore throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.form_element_segmented_inline_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormElementSegmentedInlineTitleBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out
    // and its ID is reported.
    int id;
    missingId: {
      id = R.id.button21;
      // findViewById returns a generic type that is cast by this assignment, so a view of another
      // class under this ID throws ClassCastException instead of reaching the null check.
      RadioButton button21 = rootView.findViewById(id);
      if (button21 == null) {
        break missingId;
      }

      id = R.id.button22;
      RadioButton button22 = rootView.findViewById(id);
      if (button22 == null) {
        break missingId;
      }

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
      SegmentedGroup formElementValue = rootView.findViewById(id);
      if (formElementValue == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a LinearLayout; any other root type fails
      // here with ClassCastException, after every lookup has already succeeded.
      return new FormElementSegmentedInlineTitleBinding((LinearLayout) rootView, button21, button22,
          formElementDivider, formElementError, formElementMainLayout, formElementTitle,
          formElementValue);
    }
    // id still holds the ID of the lookup that failed. For example, if button21 is found but
    // button22 is not, the message names button22's resource even when formElementTitle is also
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

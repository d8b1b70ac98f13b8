/*
 * Binds form_element_segmented: two RadioButtons named button21 and button22, a divider, error
 * text, a main LinearLayout, an IconTextView title and a SegmentedGroup holding the value. inflate
 * creates the layout without attaching it, adds it to the parent when asked, then calls bind. bind
 * checks the two radio buttons first and the other views after, so when several IDs are missing
 * the error names whichever comes first in that order. The private constructor only stores the
 * seven views it receives.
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

public final class FormElementSegmentedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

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

  /**
   * Found by its own ID; the two radio buttons are looked up from the root as well, not through
   * this group.
   */
  @NonNull
  public final SegmentedGroup formElementValue;

  private FormElementSegmentedBinding(@NonNull LinearLayout rootView,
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
  public static FormElementSegmentedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormElementSegmentedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only layout params; attachToRoot is false so the segmented root itself
    // is returned.
    View root = inflater.inflate(R.layout.form_element_segmented, parent, false);
    // attachToParent set to true with a null parent fails here, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormElementSegmentedBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup; after a break it holds the ID of the first view not found.
    int id;
    missingId: {
      id = R.id.button21;
      // The cast expects a RadioButton or subclass under this ID; any other type throws
      // ClassCastException instead of the missing-view error.
      RadioButton button21 = (RadioButton) rootView.findViewById(id);
      if (button21 == null) {
        break missingId;
      }

      id = R.id.button22;
      RadioButton button22 = (RadioButton) rootView.findViewById(id);
      if (button22 == null) {
        break missingId;
      }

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

      id = R.id.formElementTitle;
      IconTextView formElementTitle = (IconTextView) rootView.findViewById(id);
      if (formElementTitle == null) {
        break missingId;
      }

      id = R.id.formElementValue;
      SegmentedGroup formElementValue = (SegmentedGroup) rootView.findViewById(id);
      if (formElementValue == null) {
        break missingId;
      }

      // rootView is cast without a check, so a root that is not a LinearLayout throws
      // ClassCastException here.
      return new FormElementSegmentedBinding((LinearLayout) rootView, button21, button22,
          formElementDivider, formElementError, formElementMainLayout, formElementTitle,
          formElementValue);
    }
    // getResourceName converts the failed numeric ID into its package:type/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

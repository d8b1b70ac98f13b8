/*
 * Binds the views of the form_element_datetimepicker layout: divider, error and title text, a
 * ClearableEditText for the value, a KFWheelDateTimePicker and an ExpandableLayout called
 * pickerWrapper. Both inflate overloads finish in bind, which looks up the seven children in a
 * fixed order and hands them to the private constructor. A missing child stops the lookups at that
 * point and raises a NullPointerException naming its ID. A layout edit that drops or renames an ID
 * therefore fails on the first bind rather than later when a field is read.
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
import com.seldato.kformmaster.widget.ClearableEditText;
import com.seldato.kformmaster.widget.datepicker.KFWheelDateTimePicker;

import net.cachapa.expandablelayout.ExpandableLayout;

public final class FormElementDatetimepickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View formElementDivider;

  @NonNull
  public final AppCompatTextView formElementError;

  @NonNull
  public final LinearLayout formElementMainLayout;

  @NonNull
  public final KFWheelDateTimePicker formElementPicker;

  @NonNull
  public final AppCompatTextView formElementTitle;

  @NonNull
  public final ClearableEditText formElementValue;

  /**
   * ExpandableLayout comes from the net.cachapa expandablelayout library, not from the framework
   * or AndroidX; it is found by its own ID like the picker.
   */
  @NonNull
  public final ExpandableLayout pickerWrapper;

  private FormElementDatetimepickerBinding(@NonNull LinearLayout rootView,
      @NonNull View formElementDivider, @NonNull AppCompatTextView formElementError,
      @NonNull LinearLayout formElementMainLayout,
      @NonNull KFWheelDateTimePicker formElementPicker,
      @NonNull AppCompatTextView formElementTitle, @NonNull ClearableEditText formElementValue,
      @NonNull ExpandableLayout pickerWrapper) {
    this.rootView = rootView;
    this.formElementDivider = formElementDivider;
    this.formElementError = formElementError;
    this.formElementMainLayout = formElementMainLayout;
    this.formElementPicker = formElementPicker;
    this.formElementTitle = formElementTitle;
    this.formElementValue = formElementValue;
    this.pickerWrapper = pickerWrapper;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormElementDatetimepickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormElementDatetimepickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout root; the parent only supplies
    // layout params for it.
    View root = inflater.inflate(R.layout.form_element_datetimepicker, parent, false);
    // A true attachToParent with a null parent fails here, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormElementDatetimepickerBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup, so when a break leaves the block it still holds the ID that
    // could not be found.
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

      id = R.id.formElementPicker;
      // The cast assumes the view with this ID is a KFWheelDateTimePicker or a subclass; any other
      // type throws ClassCastException here instead of the NullPointerException below.
      KFWheelDateTimePicker formElementPicker = (KFWheelDateTimePicker) rootView.findViewById(id);
      if (formElementPicker == null) {
        break missingId;
      }

      id = R.id.formElementTitle;
      AppCompatTextView formElementTitle = (AppCompatTextView) rootView.findViewById(id);
      if (formElementTitle == null) {
        break missingId;
      }

      id = R.id.formElementValue;
      ClearableEditText formElementValue = (ClearableEditText) rootView.findViewById(id);
      if (formElementValue == null) {
        break missingId;
      }

      id = R.id.pickerWrapper;
      ExpandableLayout pickerWrapper = (ExpandableLayout) rootView.findViewById(id);
      if (pickerWrapper == null) {
        break missingId;
      }

      // rootView is cast without a check, so a root that is not a LinearLayout throws
      // ClassCastException even after all seven lookups succeed.
      return new FormElementDatetimepickerBinding((LinearLayout) rootView, formElementDivider,
          formElementError, formElementMainLayout, formElementPicker, formElementTitle,
          formElementValue, pickerWrapper);
    }
    // Only the ID from the failed lookup reaches this point; getResourceName gives its full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

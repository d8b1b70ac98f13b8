/*
 * Binds the switch form row layout to typed final fields: divider, error text, main layout, title
 * and a SwitchCompat value control under a LinearLayout root. The inflate overloads build the
 * layout and call bind on its root. bind searches for each child by ID and either returns a
 * complete binding or throws on the first absent view. The private constructor is reached only
 * from bind.
 */
package com.seldato.kformmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import com.seldato.kformmaster.R;
import com.seldato.kformmaster.widget.IconTextView;

public final class FormElementSwitchBinding implements ViewBinding {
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
   * A view under this ID that is not a SwitchCompat fails with ClassCastException when bind
   * assigns it, not with the missing-view message.
   */
  @NonNull
  public final SwitchCompat formElementValue;

  private FormElementSwitchBinding(@NonNull LinearLayout rootView, @NonNull View formElementDivider,
      @NonNull AppCompatTextView formElementError,
      @NonNull LinearLayout formElementMainLayout, @NonNull IconTextView formElementTitle,
      @NonNull SwitchCompat formElementValue) {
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
  public static FormElementSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout_ attributes get no LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormElementSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the result as the layout root itself. Attachment happens through
    // addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.form_element_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormElementSwitchBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out
    // and its ID is reported.
    int id;
    missingId: {
      // The fixed order decides what is reported: with both title and value missing, the title's
      // ID appears in the exception.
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
      SwitchCompat formElementValue = rootView.findViewById(id);
      if (formElementValue == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new FormElementSwitchBinding((LinearLayout) rootView, formElementDivider,
          formElementError, formElementMainLayout, formElementTitle, formElementValue);
    }
    // id holds the last ID tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds form_element_label: a divider, a main LinearLayout and an IconTextView title, with no
 * error view and no value view. inflate builds the layout and calls bind. bind looks the three
 * children up in order and stops at the first one missing with a NullPointerException that names
 * it. The fields are final and set once by the private constructor, so a binding keeps the views
 * it found even if the hierarchy changes later.
 */
package com.seldato.kformmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.seldato.kformmaster.R;
import com.seldato.kformmaster.widget.IconTextView;

public final class FormElementLabelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View formElementDivider;

  @NonNull
  public final LinearLayout formElementMainLayout;

  @NonNull
  public final IconTextView formElementTitle;

  private FormElementLabelBinding(@NonNull LinearLayout rootView, @NonNull View formElementDivider,
      @NonNull LinearLayout formElementMainLayout, @NonNull IconTextView formElementTitle) {
    this.rootView = rootView;
    this.formElementDivider = formElementDivider;
    this.formElementMainLayout = formElementMainLayout;
    this.formElementTitle = formElementTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormElementLabelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormElementLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params; with attachToRoot false the inflater returns the
    // label root itself.
    View root = inflater.inflate(R.layout.form_element_label, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormElementLabelBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it identifies the missing view.
    int id;
    missingId: {
      id = R.id.formElementDivider;
      View formElementDivider = rootView.findViewById(id);
      if (formElementDivider == null) {
        break missingId;
      }

      id = R.id.formElementMainLayout;
      // findViewById also checks the view it is called on, so this lookup succeeds too when the
      // root itself carries the formElementMainLayout ID.
      LinearLayout formElementMainLayout = (LinearLayout) rootView.findViewById(id);
      if (formElementMainLayout == null) {
        break missingId;
      }

      id = R.id.formElementTitle;
      IconTextView formElementTitle = (IconTextView) rootView.findViewById(id);
      if (formElementTitle == null) {
        break missingId;
      }

      return new FormElementLabelBinding((LinearLayout) rootView, formElementDivider,
          formElementMainLayout, formElementTitle);
    }
    // getResourceName maps the failed numeric ID to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds a layout whose only element is a RadioButtonCenter root, so the binding has no child
 * fields and getRoot is its one accessor. inflate creates the view without attaching it, adds it
 * to the parent on request, and calls bind. bind checks for null and casts the root.
 */
package com.seldato.kformmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.seldato.kformmaster.R;
import com.seldato.kformmaster.widget.RadioButtonCenter;

public final class TemplateRadiobuttonCenterBinding implements ViewBinding {
  @NonNull
  private final RadioButtonCenter rootView;

  private TemplateRadiobuttonCenterBinding(@NonNull RadioButtonCenter rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RadioButtonCenter getRoot() {
    return rootView;
  }

  @NonNull
  public static TemplateRadiobuttonCenterBinding inflate(@NonNull LayoutInflater inflater) {
    // The root has no container to build LayoutParams from until a caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TemplateRadiobuttonCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because false is passed, the root is returned instead of the parent. addView needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.template_radiobutton_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TemplateRadiobuttonCenterBinding bind(@NonNull View rootView) {
    // Casting null succeeds, so this check is what keeps a null root out of the binding.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RadioButtonCenter fails here with ClassCastException.
    return new TemplateRadiobuttonCenterBinding((RadioButtonCenter) rootView);
  }
}

/*
 * Binds the form_element_button layout, a LinearLayout root with a divider, a main layout and an
 * IconButton value, into a ViewBinding holder. Unlike the other form element bindings it has no
 * title or error view. Both inflate overloads delegate to bind, which either returns a holder with
 * all three children or throws naming the first missing one.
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
import com.seldato.kformmaster.widget.IconButton;

public final class FormElementButtonBinding implements ViewBinding {
    @NonNull
    public final View formElementDivider;
    @NonNull
    public final LinearLayout formElementMainLayout;
    @NonNull
    public final IconButton formElementValue;
    @NonNull
    private final LinearLayout rootView;

    private FormElementButtonBinding(@NonNull LinearLayout rootView, @NonNull View formElementDivider, @NonNull LinearLayout formElementMainLayout, @NonNull IconButton formElementValue) {
        this.rootView = rootView;
        this.formElementDivider = formElementDivider;
        this.formElementMainLayout = formElementMainLayout;
        this.formElementValue = formElementValue;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static FormElementButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FormElementButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated detached so that it, not the parent, is returned. It is added by
        // hand only when attachToParent is true, which requires a non-null parent.
        View root = inflater.inflate(R.layout.form_element_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FormElementButtonBinding bind(@NonNull View rootView) {
        // The checks run divider, main layout, then button, and id tracks the current lookup. For
        // example, a layout lacking the IconButton throws with formElementValue's name.
        int id = R.id.formElementDivider;
        View formElementDivider = rootView.findViewById(id);
        if (formElementDivider != null) {
            id = R.id.formElementMainLayout;
            LinearLayout formElementMainLayout = (LinearLayout) rootView.findViewById(id);
            if (formElementMainLayout != null) {
                id = R.id.formElementValue;
                IconButton formElementValue = (IconButton) rootView.findViewById(id);
                if (formElementValue != null) {
                    return new FormElementButtonBinding((LinearLayout) rootView, formElementDivider, formElementMainLayout, formElementValue);
                }
            }
        }
        // getResourceName turns the failing id into its package:type/entry name for the exception
        // text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the form_element layout, a LinearLayout root with a divider, an error text, a main layout,
 * an icon title and a ClearableEditText value field, into a holder whose fields are all non-null
 * once built. Both inflate overloads delegate to bind. bind resolves the children one by one and
 * stops at the first missing id with an exception, so no partly filled binding is ever returned.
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
import com.seldato.kformmaster.widget.IconTextView;

public final class FormElementBinding implements ViewBinding {
    @NonNull
    public final View formElementDivider;
    @NonNull
    public final AppCompatTextView formElementError;
    @NonNull
    public final LinearLayout formElementMainLayout;
    @NonNull
    public final IconTextView formElementTitle;
    @NonNull
    public final ClearableEditText formElementValue;
    @NonNull
    private final LinearLayout rootView;

    private FormElementBinding(@NonNull LinearLayout rootView, @NonNull View formElementDivider, @NonNull AppCompatTextView formElementError, @NonNull LinearLayout formElementMainLayout, @NonNull IconTextView formElementTitle, @NonNull ClearableEditText formElementValue) {
        this.rootView = rootView;
        this.formElementDivider = formElementDivider;
        this.formElementError = formElementError;
        this.formElementMainLayout = formElementMainLayout;
        this.formElementTitle = formElementTitle;
        this.formElementValue = formElementValue;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static FormElementBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FormElementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false still uses the parent to build layout params, and
        // keeps root as the inflated view. Passing attachToParent true with a null parent fails at
        // addView.
        View root = inflater.inflate(R.layout.form_element, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FormElementBinding bind(@NonNull View rootView) {
        // The lookups run in order: divider, error, main layout, title, value. id is reassigned
        // before each one, so on failure it points to the first child not found. If only the
        // ClearableEditText is missing, id ends as R.id.formElementValue.
        int id = R.id.formElementDivider;
        View formElementDivider = rootView.findViewById(id);
        if (formElementDivider != null) {
            id = R.id.formElementError;
            AppCompatTextView formElementError = (AppCompatTextView) rootView.findViewById(id);
            if (formElementError != null) {
                id = R.id.formElementMainLayout;
                LinearLayout formElementMainLayout = (LinearLayout) rootView.findViewById(id);
                if (formElementMainLayout != null) {
                    id = R.id.formElementTitle;
                    IconTextView formElementTitle = (IconTextView) rootView.findViewById(id);
                    if (formElementTitle != null) {
                        id = R.id.formElementValue;
                        // The value field must be declared as a ClearableEditText; a plain
                        // EditText under this id fails the cast.
                        ClearableEditText formElementValue = (ClearableEditText) rootView.findViewById(id);
                        if (formElementValue != null) {
                            // Reached only when all five lookups succeed. The root cast to
                            // LinearLayout happens last.
                            return new FormElementBinding((LinearLayout) rootView, formElementDivider, formElementError, formElementMainLayout, formElementTitle, formElementValue);
                        }
                    }
                }
            }
        }
        // The qualified resource name in the message tells which child of form_element is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

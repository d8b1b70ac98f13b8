/*
 * Binds the form_element_auto_complete layout, a LinearLayout root holding a divider, an error
 * text, a main layout, an icon title and an auto-complete value field, into one holder of typed
 * final references. Both inflate overloads end in bind. bind looks up each child by id in a fixed
 * order and throws as soon as one is absent, so a caller gets either a complete binding or an
 * exception.
 */
package com.seldato.kformmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.seldato.kformmaster.R;
import com.seldato.kformmaster.widget.IconTextView;

public final class FormElementAutoCompleteBinding implements ViewBinding {
    @NonNull
    public final View formElementDivider;
    @NonNull
    public final AppCompatTextView formElementError;
    @NonNull
    public final LinearLayout formElementMainLayout;
    @NonNull
    public final IconTextView formElementTitle;
    @NonNull
    public final AppCompatAutoCompleteTextView formElementValue;
    @NonNull
    private final LinearLayout rootView;

    private FormElementAutoCompleteBinding(@NonNull LinearLayout rootView, @NonNull View formElementDivider, @NonNull AppCompatTextView formElementError, @NonNull LinearLayout formElementMainLayout, @NonNull IconTextView formElementTitle, @NonNull AppCompatAutoCompleteTextView formElementValue) {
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
    public static FormElementAutoCompleteBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FormElementAutoCompleteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The false flag keeps the inflater from attaching the view, so root is the new
        // LinearLayout. A true attachToParent then adds it by hand, which requires a non-null
        // parent.
        View root = inflater.inflate(R.layout.form_element_auto_complete, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FormElementAutoCompleteBinding bind(@NonNull View rootView) {
        // id always holds the id of the most recent lookup, so when the nested checks fall through
        // it names the first missing view. For example, if the divider and error views exist but
        // formElementMainLayout does not, the exception names formElementMainLayout.
        int id = R.id.formElementDivider;
        View formElementDivider = rootView.findViewById(id);
        if (formElementDivider != null) {
            id = R.id.formElementError;
            // Each cast assumes the layout declares that widget type under this id. A view of
            // another class raises ClassCastException rather than the missing-view error below.
            AppCompatTextView formElementError = (AppCompatTextView) rootView.findViewById(id);
            if (formElementError != null) {
                id = R.id.formElementMainLayout;
                LinearLayout formElementMainLayout = (LinearLayout) rootView.findViewById(id);
                if (formElementMainLayout != null) {
                    id = R.id.formElementTitle;
                    IconTextView formElementTitle = (IconTextView) rootView.findViewById(id);
                    if (formElementTitle != null) {
                        id = R.id.formElementValue;
                        AppCompatAutoCompleteTextView formElementValue = (AppCompatAutoCompleteTextView) rootView.findViewById(id);
                        if (formElementValue != null) {
                            // The root is cast to LinearLayout only after every child is found, so
                            // a wrong root type fails here.
                            return new FormElementAutoCompleteBinding((LinearLayout) rootView, formElementDivider, formElementError, formElementMainLayout, formElementTitle, formElementValue);
                        }
                    }
                }
            }
        }
        // getResourceName returns the qualified package:type/entry name, so the message pinpoints
        // the absent child.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Wraps the activity_form_test layout, whose root view is itself a RecyclerView, in a ViewBinding
 * holder. Both inflate overloads end in bind, which casts the root and stores it twice, so getRoot
 * and recyclerView return the same object.
 */
package com.seldato.kformmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.seldato.kformmaster.R;

import java.util.Objects;

public final class ActivityFormTestBinding implements ViewBinding {
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    private final RecyclerView rootView;

    private ActivityFormTestBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public RecyclerView getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityFormTestBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated root gets no parent-derived layout params and is left
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityFormTestBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so it can supply layout params; attaching it here would make
        // inflate return the parent instead of the new root. When attachToParent is true, parent
        // must be non-null for addView.
        View root = inflater.inflate(R.layout.activity_form_test, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityFormTestBinding bind(@NonNull View rootView) {
        Objects.requireNonNull(rootView, "rootView");
        // A root that is not a RecyclerView fails this cast with ClassCastException.
        RecyclerView recyclerView = (RecyclerView) rootView;
        return new ActivityFormTestBinding(recyclerView, recyclerView);
    }
}

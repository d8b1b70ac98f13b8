/*
 * Binds a layout whose only view is its root, a TokenTextView, so no child lookup by ID is needed.
 * inflate creates it, optionally adds it to a parent, and calls bind. bind exposes the same object
 * both as getRoot and as itemToken.
 */
package com.seldato.kformmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.seldato.kformmaster.R;
import com.seldato.kformmaster.token.TokenTextView;

public final class ItemTokenBinding implements ViewBinding {
  @NonNull
  private final TokenTextView rootView;

  @NonNull
  public final TokenTextView itemToken;

  private ItemTokenBinding(@NonNull TokenTextView rootView, @NonNull TokenTextView itemToken) {
    this.rootView = rootView;
    this.itemToken = itemToken;
  }

  @Override
  @NonNull
  public TokenTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTokenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTokenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_token, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTokenBinding bind(@NonNull View rootView) {
    // Nothing below dereferences rootView, and casting null succeeds, so without this check a null
    // root would be stored silently.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the token view. A root of another class throws ClassCastException here,
    // and on success itemToken and rootView are the same object.
    TokenTextView itemToken = (TokenTextView) rootView;

    return new ItemTokenBinding((TokenTextView) rootView, itemToken);
  }
}

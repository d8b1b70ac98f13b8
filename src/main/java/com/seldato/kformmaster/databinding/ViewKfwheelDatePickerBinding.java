/*
 * Binds the wheel date picker layout to three typed final fields under a LinearLayout root. The
 * day and month wheels are this library's own picker classes, while the year wheel comes from the
 * external wheelpicker package. inflate creates the layout, optionally adds it to a parent, and
 * calls bind. bind looks up day, month and year in that order and throws naming the first absent
 * one.
 */
package com.seldato.kformmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.aigestudio.wheelpicker.widgets.WheelYearPicker;
import com.seldato.kformmaster.R;
import com.seldato.kformmaster.widget.datepicker.KFWheelDayPicker;
import com.seldato.kformmaster.widget.datepicker.KFWheelMonthPicker;

public final class ViewKfwheelDatePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final KFWheelDayPicker wheelDatePickerDay;

  @NonNull
  public final KFWheelMonthPicker wheelDatePickerMonth;

  /**
   * The year wheel has a different declared type from the day and month wheels, so a layout that
   * puts a KF picker under the year ID fails the assignment cast unless that class extends
   * WheelYearPicker.
   */
  @NonNull
  public final WheelYearPicker wheelDatePickerYear;

  private ViewKfwheelDatePickerBinding(@NonNull LinearLayout rootView,
      @NonNull KFWheelDayPicker wheelDatePickerDay,
      @NonNull KFWheelMonthPicker wheelDatePickerMonth,
      @NonNull WheelYearPicker wheelDatePickerYear) {
    this.rootView = rootView;
    this.wheelDatePickerDay = wheelDatePickerDay;
    this.wheelDatePickerMonth = wheelDatePickerMonth;
    this.wheelDatePickerYear = wheelDatePickerYear;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewKfwheelDatePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout_ attributes give it no LayoutParams until it is placed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewKfwheelDatePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout root rather than parent. Attachment by addView requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_kfwheel_date_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewKfwheelDatePickerBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out
    // and its ID is reported.
    int id;
    missingId: {
      // Resource IDs are snake_case while the fields are camelCase, so renaming an ID in the
      // layout means changing the R.id reference here too.
      id = R.id.wheel_date_picker_day;
      KFWheelDayPicker wheelDatePickerDay = rootView.findViewById(id);
      if (wheelDatePickerDay == null) {
        break missingId;
      }

      id = R.id.wheel_date_picker_month;
      KFWheelMonthPicker wheelDatePickerMonth = rootView.findViewById(id);
      if (wheelDatePickerMonth == null) {
        break missingId;
      }

      id = R.id.wheel_date_picker_year;
      WheelYearPicker wheelDatePickerYear = rootView.findViewById(id);
      if (wheelDatePickerYear == null) {
        break missingId;
      }

      // The cast requires a LinearLayout as the layout's top element.
      return new ViewKfwheelDatePickerBinding((LinearLayout) rootView, wheelDatePickerDay,
          wheelDatePickerMonth, wheelDatePickerYear);
    }
    // With month and year both absent, id holds the month's ID, because the year lookup is never
    // reached.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * One serializable callback type serves both picker dialogs, so DateTimePickerFragmentDialog can
 * store it in its arguments and hand the same object to either one; subclasses must implement both
 * methods even when only one mode is used.
 */
package com.ixvefen.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.io.Serializable;

public abstract class FragmentDialogDateTimeListener implements Serializable, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	abstract public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	abstract public void onTimeSet(TimePicker view, int hourOfDay, int minute);
}

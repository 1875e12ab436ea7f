/*
 * Shows a date picker or a time picker as a DialogFragment, starting from a given Calendar and
 * reporting the choice to one serializable listener. newInstance packs the calendar, listener and
 * mode flag into the arguments Bundle, and onCreateDialog reads them back to build the dialog.
 */
package com.ixvefen.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DateTimePickerFragmentDialog extends DialogFragment {
	private static final String DATE_SET_LISTENER = "DATE_SET_LISTENER";
	private static final String IS_DATE = "IS_DATE";
	private static final String CALENDAR = "CALENDAR";
	
	public static DateTimePickerFragmentDialog newInstance(Calendar cal, FragmentDialogDateTimeListener fragmentDialogDateTimeListener, boolean isDate) {
		DateTimePickerFragmentDialog fragment = new DateTimePickerFragmentDialog();
		Bundle bundle = new Bundle();
		bundle.putSerializable(CALENDAR, cal);
		bundle.putSerializable(DATE_SET_LISTENER, fragmentDialogDateTimeListener);
		bundle.putBoolean(IS_DATE, isDate);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Calendar cal = (Calendar) getArguments().getSerializable(CALENDAR);
		FragmentDialogDateTimeListener fragmentDialogDateTimeListener = (FragmentDialogDateTimeListener)getArguments().getSerializable(DATE_SET_LISTENER);
		boolean isDate = getArguments().getBoolean(IS_DATE);
		
		// isDate selects the dialog; the time picker runs in 12-hour mode because of the false
		// flag, and Calendar.MONTH is zero-based, as DatePickerDialog expects, so it passes
		// through unchanged.
		return (isDate ? 
				new DatePickerDialog(getActivity(), fragmentDialogDateTimeListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)) :
				new TimePickerDialog(getActivity(), fragmentDialogDateTimeListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false));
	}
}

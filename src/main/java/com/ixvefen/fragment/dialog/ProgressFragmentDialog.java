/*
 * Shows a progress message that is either blocking or user-cancellable, depending on which factory
 * built it. The one-argument newInstance makes a non-cancelable fragment with no listener; the
 * two-argument one stores a serializable cancel listener and makes the fragment cancelable.
 * onCreateDialog and onCancel both re-read that listener from the arguments, and its presence
 * alone selects the mode.
 */
package com.ixvefen.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressFragmentDialog extends DialogFragment {
	private static final String DIALOG_TEXT = "DIALOG_TEXT";
	private static final String DIALOG_LISTENER = "DIALOG_LISTENER";
	
	public static ProgressFragmentDialog newInstance(String dialogText) {
		ProgressFragmentDialog fragment = new ProgressFragmentDialog();
		Bundle bundle = new Bundle();
		bundle.putString(DIALOG_TEXT, dialogText);
		fragment.setArguments(bundle);
		fragment.setCancelable(false);
		return fragment;
	}
	
	public static ProgressFragmentDialog newInstance(String dialogText, FragmentDialogOnCancelListener fragmentDialogOnUpListener) {
		ProgressFragmentDialog fragment = new ProgressFragmentDialog();
		Bundle bundle = new Bundle();
		bundle.putString(DIALOG_TEXT, dialogText);
		bundle.putSerializable(DIALOG_LISTENER, fragmentDialogOnUpListener);
		fragment.setArguments(bundle);
		fragment.setCancelable(true);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String dialogText = getArguments().getString(DIALOG_TEXT);
		FragmentDialogOnCancelListener listener = (FragmentDialogOnCancelListener)getArguments().getSerializable(DIALOG_LISTENER);
		
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(dialogText);
		
		// No listener means an indeterminate spinner that back or an outside touch cannot dismiss;
		// with a listener the dialog stays cancelable and the cancel reaches onCancel below.
		if (listener == null) {
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
		} else {
			dialog.setCancelable(true);
		}
		
		return dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Passing null to the two-argument factory gives a cancelable fragment whose cancel is
		// simply ignored here.
		FragmentDialogOnCancelListener listener = (FragmentDialogOnCancelListener)getArguments().getSerializable(DIALOG_LISTENER);
		if (listener != null)
			listener.onCancel(dialog);
	}
}

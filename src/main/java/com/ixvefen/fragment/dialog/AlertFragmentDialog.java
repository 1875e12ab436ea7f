package com.ixvefen.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Alert dialog whose texts and click listeners are kept in the fragment arguments, so the dialog
 * can be rebuilt when the fragment is recreated. This is why the listeners must be Serializable.
 */
public class AlertFragmentDialog extends DialogFragment {
	private static final String TITLE = "TITLE";
	private static final String MESSAGE = "MESSAGE";
	private static final String POS_BTN_TITLE = "POS_BTN_TITLE";
	private static final String POS_BTN_LISTENER = "POS_BTN_LISTENER";
	private static final String NEG_BTN_TITLE = "NEG_BTN_TITLE";
	private static final String NEG_BTN_LISTENER = "NEG_BTN_LISTENER";
	
	/**
	 * Creates a standard alert dialog with positive and negative buttons
	 * @param title Title of the dialog (can be null)
	 * @param message Message of the dialog
	 * @param posBtnTitle Text to display on the positive button
	 * @param posBtnLisetener Listener for what to do when the positive button is clicked
	 * @param negBtnTitle Text to display on the negative button
	 * @param negBtnLisetener Listener for what to do when the negative button is clicked
	 * @return AlertFragmentDialog
	 */
	public static AlertFragmentDialog newInstance (String title, String message, String posBtnTitle, FragmentDialogClickListener posBtnLisetener, String negBtnTitle, FragmentDialogClickListener negBtnLisetener) {
		AlertFragmentDialog fragment = new AlertFragmentDialog();
		Bundle bundle = new Bundle();
		bundle.putString(TITLE, title);
		bundle.putString(MESSAGE, message);
		bundle.putString(POS_BTN_TITLE, posBtnTitle);
		bundle.putString(NEG_BTN_TITLE, negBtnTitle);
		bundle.putSerializable(POS_BTN_LISTENER, posBtnLisetener);
		bundle.putSerializable(NEG_BTN_LISTENER, negBtnLisetener);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Creates a standard alert dialog with positive button
	 * @param title Title of the dialog (can be null)
	 * @param message Message of the dialog
	 * @param posBtnTitle Text to display on the positive button
	 * @param posBtnLisetener Listener for what to do when the positive button is clicked
	 * @return AlertFragmentDialog
	 */
	public static AlertFragmentDialog newInstance (String title, String message, String posBtnTitle, FragmentDialogClickListener posBtnLisetener) {
		AlertFragmentDialog fragment = new AlertFragmentDialog();
		Bundle bundle = new Bundle();
		bundle.putString(TITLE, title);
		bundle.putString(MESSAGE, message);
		bundle.putString(POS_BTN_TITLE, posBtnTitle);
		bundle.putSerializable(POS_BTN_LISTENER, posBtnLisetener);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Builds the same arguments as the first overload. Only the parameter order differs: both
	 * titles come first, then both listeners.
	 */
	public static AlertFragmentDialog newInstance(String title, String message,
			String firstButtonTitle, String secondButtonTitle, FragmentDialogClickListener firstButtonListener,
			FragmentDialogClickListener secondButtonListener) {
		AlertFragmentDialog fragment = new AlertFragmentDialog();
		Bundle bundle = new Bundle();
		bundle.putString(TITLE, title);
		bundle.putString(MESSAGE, message);
		bundle.putString(POS_BTN_TITLE, firstButtonTitle);
		bundle.putSerializable(POS_BTN_LISTENER, firstButtonListener);
		bundle.putString(NEG_BTN_TITLE, secondButtonTitle);
		bundle.putSerializable(NEG_BTN_LISTENER, secondButtonListener);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments are always non-null here only when the fragment was built through one of
		// the newInstance methods.
		String title = getArguments().getString(TITLE);
		String message = getArguments().getString(MESSAGE);
		String posBtnTitle = getArguments().getString(POS_BTN_TITLE);
		String negBtnTitle = getArguments().getString(NEG_BTN_TITLE);
		FragmentDialogClickListener posBtnLisetener = (FragmentDialogClickListener)getArguments().getSerializable(POS_BTN_LISTENER);
		FragmentDialogClickListener negBtnLisetener = (FragmentDialogClickListener)getArguments().getSerializable(NEG_BTN_LISTENER);
		
		// A missing button title falls back to the platform OK text, and a missing negative title
		// to Cancel. So the single-button overload still shows a Cancel button with no listener,
		// and that button only dismisses the dialog.
		if (posBtnTitle == null)
			posBtnTitle = getString(android.R.string.ok);
		
		if (negBtnTitle == null)
			negBtnTitle = getString(android.R.string.cancel);
		
		return new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(posBtnTitle, posBtnLisetener)
			.setNegativeButton(negBtnTitle, negBtnLisetener)
			.create();
	}
}

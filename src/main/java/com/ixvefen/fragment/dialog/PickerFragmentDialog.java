/*
 * Single-choice list dialog whose title, items, preselected index and serializable click listener
 * travel through the fragment's arguments Bundle from newInstance to onCreateDialog.
 */
package com.ixvefen.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class PickerFragmentDialog extends DialogFragment {
	private static final String TITLE = "TITLE";
	private static final String ITEMS = "ITEMS";
	private static final String PICKED_ITEM= "PICKED_ITEM";
	private static final String CLICK_LISTENER = "CLICK_LISTENER";
	
	public static PickerFragmentDialog newInstance(String title, String[] items, int pickedItem, FragmentDialogClickListener clickListener) {
		PickerFragmentDialog fragment = new PickerFragmentDialog();
		Bundle bundle = new Bundle();
		bundle.putString(TITLE, title);
		bundle.putStringArray(ITEMS, items);
		bundle.putInt(PICKED_ITEM, pickedItem);
		bundle.putSerializable(CLICK_LISTENER, clickListener);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(getArguments().getString(TITLE));  
		
		// The listener receives the tapped row's index as which; pickedItem is the row checked
		// when the dialog opens, and -1 checks none. Tapping a row does not dismiss this kind of
		// list, so the listener decides when to close it.
		builder.setSingleChoiceItems(getArguments().getStringArray(ITEMS), 
				getArguments().getInt(PICKED_ITEM),(FragmentDialogClickListener)getArguments().getSerializable(CLICK_LISTENER));
		
		return builder.create();
	}
}

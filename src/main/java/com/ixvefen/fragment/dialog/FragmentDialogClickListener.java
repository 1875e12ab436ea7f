/*
 * Abstract click listener that is also Serializable, so the dialog fragments can store it in their
 * arguments Bundle.
 */
package com.ixvefen.fragment.dialog;

import android.content.DialogInterface;

import java.io.Serializable;

public abstract class FragmentDialogClickListener implements DialogInterface.OnClickListener, Serializable {
	@Override
	abstract public void onClick(DialogInterface dialog, int which);
}

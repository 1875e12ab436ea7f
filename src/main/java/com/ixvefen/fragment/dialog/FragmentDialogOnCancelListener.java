/*
 * Serializable cancel callback, letting ProgressFragmentDialog keep it in its arguments Bundle and
 * call it from its onCancel.
 */
package com.ixvefen.fragment.dialog;

import android.content.DialogInterface;

import java.io.Serializable;

public abstract class FragmentDialogOnCancelListener implements DialogInterface.OnCancelListener, Serializable {
	@Override
	abstract public void onCancel(DialogInterface dialogInterface);
}

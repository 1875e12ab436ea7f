/*
 * Builds the app's dialogs in two styles: framework dialogs tied to an Activity, and
 * support-library DialogFragments registered with the activity's fragment manager under a tag the
 * caller chooses. The fragment helpers work as a set. A caller shows a dialog under a tag, can
 * later check isExistFragmentDialog with that tag, and finally closes it with
 * dismissFragmentDialog. If two live dialogs share one tag, a lookup finds only one of them.
 */
package com.ixvefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.ixvefen.fragment.dialog.AlertFragmentDialog;
import com.ixvefen.fragment.dialog.FragmentDialogClickListener;
import com.ixvefen.fragment.dialog.ProgressFragmentDialog;

/**
 * The create* methods return dialogs that are not shown yet. Fragment dialogs are found again by
 * their tag.
 */
public class DialogUtil {

    /**
     * Back cannot close this dialog, so the caller must dismiss it when the work ends.
     */
    public static Dialog createProgressDialog(Activity activity, int messageId) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(messageId));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Back cancels this one, and onCancelListener then runs, which lets the caller stop the work
     * in progress.
     */
    public static Dialog createCancelableProgressDialog(Activity activity, int messageId, DialogInterface.OnCancelListener onCancelListener) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(messageId));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(onCancelListener);
        return dialog;
    }

    /**
     * Unlike the create methods, this builds and shows the dialog in one step. The first title
     * goes on the positive button and the second on the negative. A null listener leaves a button
     * that only closes the dialog.
     */
    public static void showTwoButtonsDialog(Activity activity, String title, String message, String firstButtonTitle, String secondButtonTitle,
            DialogInterface.OnClickListener firstButtonListener, DialogInterface.OnClickListener secondButtonListener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(firstButtonTitle, firstButtonListener)
                .setNegativeButton(secondButtonTitle, secondButtonListener)
                .show();
    }

    /**
     * The tag given here is the one isExistFragmentDialog and dismissFragmentDialog later look the
     * dialog up by.
     */
    public static void showTwoButtonsFragmentDialog(FragmentActivity activity, String title, String tag, String message, String firstButtonTitle,
            String secondButtonTitle, FragmentDialogClickListener firstButtonListener, FragmentDialogClickListener secondButtonListener) {
        AlertFragmentDialog.newInstance(title, message, firstButtonTitle, secondButtonTitle, firstButtonListener, secondButtonListener)
                .show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * The message is resolved here from its resource id and handed to the fragment as text.
     */
    public static void showProgressFragmentDialog(FragmentActivity activity, int messageId, String tag) {
        ProgressFragmentDialog.newInstance(activity.getString(messageId)).show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Goes through findFragmentDialog, which flushes pending transactions first, so a dialog shown
     * moments earlier already counts as existing.
     */
    public static boolean isExistFragmentDialog(FragmentActivity activity, String tag) {
        return findFragmentDialog(activity, tag) != null;
    }

    /**
     * Does nothing when no dialog has the tag.
     */
    public static void dismissFragmentDialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = findFragmentDialog(activity, tag);
        if (dialog != null) {
            // dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss
            // throws once the activity has saved its state.
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * executePendingTransactions must run on the main thread, so every helper that calls this must
     * as well.
     */
    private static DialogFragment findFragmentDialog(FragmentActivity activity, String tag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // show() commits asynchronously, so a dialog shown just before would not be found yet.
        fragmentManager.executePendingTransactions();
        // The result is cast, so tags passed here must belong only to DialogFragments; null is
        // returned when nothing has the tag.
        return (DialogFragment) fragmentManager.findFragmentByTag(tag);
    }
}

/*
 * A background task whose completion dismisses the given progress dialog and calls
 * afterCalendarsLoad on the callback. attach and detach let a host hand the task a new activity or
 * clear it, and while activity is null neither step runs.
 */
package com.ixvefen.asynctask;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.util.CalendarUtil;

public class FacebookAsyncTask extends AsyncTask<Void, Void, Void> {

    private Dialog progressDialog;
    private Activity activity;
    private CalendarUtil.FacebookAsyncTaskCallback callback;

    public FacebookAsyncTask(Activity activity, Dialog progressDialog, CalendarUtil.FacebookAsyncTaskCallback callback) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!LoginManager.getInstance().getCurrentUserData().getFbtoken().equals("")) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The dialog is dismissed and the callback run only while an activity is attached.
        if (progressDialog != null && activity != null)
            progressDialog.dismiss();
        if (callback != null && activity != null)
            callback.afterCalendarsLoad();
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void detach() {
        this.activity = null;
    }
}

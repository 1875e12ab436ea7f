/*
 * Returns true when the given task is null, has been cancelled, or has reached FINISHED status.
 */
package com.ixvefen.util;

import android.os.AsyncTask;

public class AsyncTaskUtil {
    public static boolean checkAsyncTask(AsyncTask<?, ?, ?> task) {

        return task == null
                || task.isCancelled()
                || task.getStatus().equals(AsyncTask.Status.FINISHED);
    }
}

/*
 * Runs GetImageFromServerCommand for one event in the background and hands the returned event,
 * together with the ImageView and list position given at construction, to afterImageLoad on the UI
 * thread. The position lets the callback tell which item the result is for. attach and detach swap
 * the context, and the callback is skipped while it is null.
 */
package com.ixvefen.asynctask;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ixvefen.data.EventData;
import com.ixvefen.task.apiv2.GetImageFromServerCommand;
import com.ixvefen.util.CalendarUtil;
import com.ixvefen.util.LogUtil;

public class GetImageFromServerAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = GetImageFromServerAsyncTask.class.getSimpleName();

    private Context context;
    private CalendarUtil.GetImageFromServerAsyncTaskCallback callback;
    private EventData event;
    private ImageView imageView;
    private int position;

    public GetImageFromServerAsyncTask(Context context, EventData e, Dialog progressDialog, ImageView iv, int position,
                                       CalendarUtil.GetImageFromServerAsyncTaskCallback callback) {
        super();
        this.context = context;
        this.callback = callback;
        this.event = e;
        this.imageView = iv;
        this.position = position;

    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // If the command throws, the error is logged and event keeps the object passed in, so
            // the callback still gets an event.
            event = new GetImageFromServerCommand(context, event).execute(null);
        } catch (Exception e) {
            LogUtil.log(context, TAG, "Problem while load events for SC", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The callback is not run while the context is detached.
        if (callback != null && context != null)
            callback.afterImageLoad(event, imageView, position);
    }

    public void attach(Context context) {
        this.context = context;
    }

    public void detach() {
        this.context = null;
    }
}

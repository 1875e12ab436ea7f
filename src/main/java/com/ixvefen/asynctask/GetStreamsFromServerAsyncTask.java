/*
 * Fetches a list of FriendUserData streams in the background by running
 * GetStreamsFromServerCommand with the given keyword and isEndpoint flag. The result is passed to
 * onComplete on the UI thread. If the command throws, the error is logged and the callback
 * receives null. attach and detach swap the context, and the callback is skipped while it is null.
 */
package com.ixvefen.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvefen.data.FriendUserData;
import com.ixvefen.task.apiv2.GetStreamsFromServerCommand;
import com.ixvefen.util.CalendarUtil;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

public class GetStreamsFromServerAsyncTask extends AsyncTask<Void, Void, Void> {



	private static final String TAG = GetImageFromServerAsyncTask.class.getSimpleName();
	private Context context;
	private CalendarUtil.GetStreamsFromServerAsyncTaskCallback callback;
	private String keyword;
	private boolean isEndpoint;
	private ArrayList<FriendUserData> streams;


	public GetStreamsFromServerAsyncTask(Context context,String keyword, boolean isEndpoint,
			CalendarUtil.GetStreamsFromServerAsyncTaskCallback callback) {
		super();
		this.context = context;
		this.callback = callback;
		this.keyword = keyword;
		this.isEndpoint = isEndpoint;
		
	}

	@Override
	protected Void doInBackground(Void... params) {
		// get list
		try {
			// The keyword and isEndpoint flag are passed straight to the command, and its list is
			// stored for onPostExecute.
			streams = new GetStreamsFromServerCommand(context, keyword,isEndpoint).execute(null);
		} catch (Exception e) {
			LogUtil.log(context, TAG, "Problem while load events for SC", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// streams is null here if the command failed.
		if (callback != null && context != null)
			callback.onComplete(streams);
	}
	
	public void attach(Context context) {
		this.context  = context;
	}
	
	public void detach()
	{
		this.context = null;		
	}
}

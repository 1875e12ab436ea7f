/*
 * Follows the same request and result protocol as DBService, with the same extra keys and status
 * codes, but checks its inputs before running. A missing command or no usable network produces a
 * single STATUS_ERROR message with error code 5 and no STATUS_RUNNING. Otherwise it sends
 * STATUS_RUNNING, executes the command with the ResultReceiver, and maps each exception type to an
 * error code. The stopped flag, reset for each intent and set in onDestroy, keeps the final result
 * from being sent after destruction.
 */
package com.ixvefen.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.task.Command;
import com.ixvefen.util.LogUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.io.Serializable;

public class HttpService extends IntentService {
    private static final String TAG = HttpService.class.getSimpleName();
    public static final String EXTRA_HTTP_COMMAND = "EXTRA_HTTP_COMMAND";
    public static final String EXTRA_STATUS_RECEIVER = "EXTRA_STATUS_RECEIVER";
    public static final String EXTRA_STATUS_DATA = "EXTRA_STATUS_DATA";
    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    public static final String EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE";
    public static final int STATUS_RUNNING = 0x0;
    public static final int STATUS_ERROR = 0x1;
    public static final int STATUS_FINISHED = 0x2;
    public static final int STATUS_PROGRESS = 0x3;
    public static final int STATUS_PROGRESS_MAX = 0x4;
    private boolean stopped;
    
    @Override
	public void onCreate() {
		super.onCreate();
		stopped = false;
	}
	
    public HttpService() {
        super(TAG);
    }
    
    public HttpService(String name) {
        super(name);
    }

    public static void request(final Context context, DetachableResultReceiver receiver, Command<?> command) {
		final Intent intent = new Intent(context, HttpService.class);
		intent.putExtra(HttpService.EXTRA_STATUS_RECEIVER, receiver);
		intent.putExtra(HttpService.EXTRA_HTTP_COMMAND, command);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		stopped = false;
		
		final ResultReceiver receiver = intent.getParcelableExtra(HttpService.EXTRA_STATUS_RECEIVER);
		// The receiver may be null; every send below is guarded, so the command still runs without
		// one.
		Command<?> restCommand = (Command<?>) intent.getSerializableExtra(HttpService.EXTRA_HTTP_COMMAND);
		int resultCode;

		final Bundle resultData = new Bundle();
		// Unlike DBService, a null command is reported to the receiver instead of throwing.
		if(restCommand == null){
			LogUtil.log(this, TAG, "doesnt have serializable command");
			resultData.putString(Intent.EXTRA_TEXT, "doesnt have serializable command");
			resultData.putInt(EXTRA_ERROR_CODE, 5);
			resultCode = STATUS_ERROR;
			if (receiver != null) {
				receiver.send(resultCode, resultData);
			}
		}else if (checkNetwork(getApplicationContext())) {
			LogUtil.log(this, TAG, "internet unavailable");
			resultData.putString(Intent.EXTRA_TEXT, "doesnt have serializable command");
			resultData.putInt(EXTRA_ERROR_CODE, 5);
			resultCode = STATUS_ERROR;
			if (receiver != null) {
				receiver.send(resultCode, resultData);
			}
		}else{
			if (receiver != null) {
				receiver.send(STATUS_RUNNING, Bundle.EMPTY);
			}

			try {
				final long start = System.currentTimeMillis();
				Serializable json = restCommand.execute(receiver);
				LogUtil.log(this, TAG, "remote request took " + (System.currentTimeMillis() - start) + " ms");
				resultData.putSerializable(EXTRA_RESULT, json);
				resultCode = STATUS_FINISHED;
			} catch (AuthenticationException e) {
				e.printStackTrace();
				LogUtil.log(this, TAG, "AuthenticationException while request",
						e);
				// An authentication failure whose message equals "Invalid twitter Token" gets
				// error code 6 and no EXTRA_TEXT; any other authentication failure gets code 1
				// with its message as the text.
				if(e.getMessage().equals("Invalid twitter Token")){
					resultData.putInt(EXTRA_ERROR_CODE, 6);
				}else {
					resultData.putString(Intent.EXTRA_TEXT, e.getMessage());
					resultData.putInt(EXTRA_ERROR_CODE, STATUS_ERROR);
				}
				resultCode = STATUS_ERROR;
			} catch (TransportException e) {
				e.printStackTrace();
				LogUtil.log(this, TAG, "Problem with request", e);
				resultData.putString(Intent.EXTRA_TEXT, e.toString());
				// Transport failures use code 2 and any other exception uses code 5, matching
				// DBService.
				resultData.putInt(EXTRA_ERROR_CODE, 2);
				resultCode = STATUS_ERROR;
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.log(this, TAG, "Problem with request", e);
				resultData.putString(Intent.EXTRA_TEXT, e.toString());
				resultData.putInt(EXTRA_ERROR_CODE, 5);
				resultCode = STATUS_ERROR;
			}
			// The early-exit branches above send even when stopped; only this final result is
			// suppressed.
			if (!stopped && receiver != null) {
				receiver.send(resultCode, resultData);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	// Returns true when there is no usable network connection.
	@SuppressWarnings("deprecation")
	public static boolean checkNetwork(Context context) { 
		if (context != null) { 
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE); 
				if (!(cm.getActiveNetworkInfo() != null 
					&& cm.getActiveNetworkInfo().isAvailable() 
					&& cm.getActiveNetworkInfo().isConnectedOrConnecting())){
					return true;
				}
		}
		return false;
	}
}

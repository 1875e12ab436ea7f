/*
 * Runs a serialized Command on the IntentService worker thread and reports its progress and
 * outcome through a ResultReceiver passed in the same Intent. request packs the receiver and
 * command as extras and starts the service; onHandleIntent unpacks them, sends STATUS_RUNNING,
 * executes the command, and then sends either STATUS_FINISHED with the result under EXTRA_RESULT
 * or STATUS_ERROR with the exception text and an error code. The stopped flag, cleared for each
 * intent and set in onDestroy, suppresses that final send once the service is being destroyed.
 */
package com.ixvefen.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.task.Command;
import com.ixvefen.util.LogUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.io.Serializable;

import org.springframework.util.Assert;

public class DBService extends IntentService {
    private static final String TAG = DBService.class.getSimpleName();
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
	
    public DBService() {
        super(TAG);
     
    }
    
    public DBService(String name) {
        super(name);
    }

    /**
     * The receiver must be Parcelable and the command Serializable, since both travel as Intent
     * extras.
     */
    public static void request(final Context context, DetachableResultReceiver receiver, Command<?> command) {
		final Intent intent = new Intent(context, DBService.class);
		intent.putExtra(DBService.EXTRA_STATUS_RECEIVER, receiver);
		intent.putExtra(DBService.EXTRA_HTTP_COMMAND, command);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		stopped = false;
		
		final ResultReceiver receiver = intent.getParcelableExtra(DBService.EXTRA_STATUS_RECEIVER);
		Command<?> restCommand = (Command<?>) intent.getSerializableExtra(DBService.EXTRA_HTTP_COMMAND);

		// A missing command makes Spring's Assert throw IllegalArgumentException before anything
		// is sent, so the receiver never gets STATUS_RUNNING in that case.
		Assert.notNull(restCommand, "restCommand must not be null");

		if (receiver != null) {
			receiver.send(STATUS_RUNNING, Bundle.EMPTY);
		}

		int resultCode;
		final Bundle resultData = new Bundle();
		
		try {
			final long start = System.currentTimeMillis();
			Serializable json = restCommand.execute(receiver);
			LogUtil.log(this, TAG, "remote request took " + (System.currentTimeMillis() - start) + " ms");
			resultData.putSerializable(EXTRA_RESULT, json);
			resultCode = STATUS_FINISHED;
		} catch (AuthenticationException e) {
			LogUtil.log(this, TAG, "AuthenticationException while request",
					e);
			resultData.putString(Intent.EXTRA_TEXT, e.toString());
			// Error codes tell the cause apart: STATUS_ERROR (1) for authentication, 2 for
			// transport and 5 for any other exception, while Intent.EXTRA_TEXT carries the
			// exception's toString.
			resultData.putInt(EXTRA_ERROR_CODE, STATUS_ERROR);
			resultCode = STATUS_ERROR;
		} catch (TransportException e) {
			LogUtil.log(this, TAG, "Problem while request", e);
			resultData.putString(Intent.EXTRA_TEXT, e.toString());
			resultData.putInt(EXTRA_ERROR_CODE, 2);
			resultCode = STATUS_ERROR;
		} catch (Exception e) {
			LogUtil.log(this, TAG, "Problem while request", e);
			resultData.putString(Intent.EXTRA_TEXT, e.toString());
			resultData.putInt(EXTRA_ERROR_CODE, 5);
			resultCode = STATUS_ERROR;
		}
		if (!stopped && receiver != null) {
			receiver.send(resultCode, resultData);
		}
	}
	
	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

}

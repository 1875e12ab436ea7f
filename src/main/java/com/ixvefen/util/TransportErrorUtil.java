/*
 * Turns numeric transport error codes into toasts, showing the supplied message or, when it is
 * null, a default string resource for that code. Code 1 also restarts the app at SplashActivity.
 * Codes with no case, such as 0 or 4, do nothing. The overloads take either a bare code or an
 * android.os.Message, whose what field is the code and whose obj field is the message.
 */
package com.ixvefen.util;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.ixvefen.R;
import com.ixvefen.SplashActivity;

public class TransportErrorUtil {

    public static void processError(int type, String message, Context context) {
        switch (type) {
            // auth error
            case 1:
                UiUtil.showToast(context, message != null ? message : context.getString(R.string.auth_error_toast), true);
                // CLEAR_TOP removes any activities above an existing SplashActivity in the task.
                // NEW_TASK lets startActivity work when the context is not an Activity.
                Intent intent = new Intent(context, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            // internet problem
            case 2:
                UiUtil.showToast(context, message != null ? message : context.getString(R.string.connection_problems_toast), true);
                break;
            // database problem
            case 3:
                UiUtil.showToast(context, message != null ? message : context.getString(R.string.database_error_toast), true);
                break;
            // problem during execute request
            case 5:
                UiUtil.showToast(context, message != null ? message : context.getString(R.string.problem_while_request_error_toast), true);
                break;
            // twitter token problem
            case 6:
                UiUtil.showToast(context, message != null ? message : context.getString(R.string.twitter_token_error), true);
                break;
        }
    }

    public static void processError(int type, Context context) {
        processError(type, null, context);
    }

    public static void processError(Message msg, Context context) {
        // msg.obj must be a String or null. Any other type throws ClassCastException here.
        processError(msg.what, (String) msg.obj, context);
    }
}

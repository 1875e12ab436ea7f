/*
 * Loads the current user's Facebook friends, with their events and attendance summaries, and
 * parses them into OnboardingUser objects. doInBackground builds a Graph API URL with the stored
 * Facebook token, fetches it synchronously with AQuery and parses any non-empty response.
 * onPostExecute dismisses the progress dialog and passes the result to afterFacebookLoad, but only
 * while an activity is attached. onbording stays null when the token is empty or the response is
 * null or empty, and the callback then receives null.
 */
package com.ixvefen.asynctask;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.OnboardingUser;
import com.ixvefen.parser.apiv2.FacebookOnboardingParser;
import com.ixvefen.util.CalendarUtil;

import java.util.ArrayList;

public class FacebookOnboardingTask extends AsyncTask<Void, Void, Void> {

    private Dialog progressDialog;
    private Activity activity;
    private ArrayList<OnboardingUser> onbording;
    private CalendarUtil.FacebookOnboardingAsyncTaskCallback callback;

    public FacebookOnboardingTask(Activity activity, Dialog progressDialog, CalendarUtil.FacebookOnboardingAsyncTaskCallback callback) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!LoginManager.getInstance().getCurrentUserData().getFbtoken().equals("")) {
            String token = LoginManager.getInstance().getCurrentUserData().getFbtoken().toString();
            // AQuery is built on the attached activity, so detach should not be called before this
            // background step has run.
            AQuery aq = new AQuery(activity);
            AjaxCallback<String> cb = new AjaxCallback<String>();

            String eventsUrl = "https://graph.facebook.com/v1.0/me?fields=friends.fields(first_name,last_name,picture.width(500),updated_time,events.fields(name,start_time,end_time,picture.width(500),updated_time,cover,timezone,location,rsvp_status,attending.limit(1).summary(true),declined.limit(1).summary(true),maybe.limit(1).summary(true)))&format=json&access_token="
                    + token;
            cb.url(eventsUrl).type(String.class);
            // sync waits for the response on the calling thread, which is why this runs in
            // doInBackground rather than on the UI thread.
            aq.sync(cb);
            String response = cb.getResult();
            if (response != null && !response.equals("")) {
                onbording = new FacebookOnboardingParser().parse(response);

            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressDialog != null && activity != null)
            progressDialog.dismiss();
        // Runs on the UI thread and may hand the callback null, as described above.
        if (callback != null && activity != null)
            callback.afterFacebookLoad(onbording);
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void detach() {
        this.activity = null;
    }
}

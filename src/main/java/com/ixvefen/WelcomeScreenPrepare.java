/*
 * Shows a preparing screen that starts fetching plans for the next day as soon as it is created.
 * When the fetch succeeds, a stored response string from shared preferences is saved to the
 * database, and then the main activity opens and this one finishes. IntroConnectState keeps the
 * two tasks so they can be linked to, or unlinked from, an activity instance.
 */
package com.ixvefen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.task.apiv2.DataUtil;
import com.ixvefen.task.apiv2.GetPlansIndexComplexCommand;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.TransportErrorUtil;

public class WelcomeScreenPrepare extends Activity {

    private static final String TAG = WelcomeScreenPrepare.class.getSimpleName();
    protected IntroConnectState introConnectState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_prepare);
        introConnectState = new IntroConnectState();
        introConnectState.attach(this);
        // The fetch starts right away, after the state holder exists, because loadPlans stores the
        // task in it.
        loadPlans();
    }

    private void loadPlans() {
        introConnectState.searchAsyncTask = new SearchEventsAsyncTasks(this, false);
        introConnectState.searchAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void saveToDB(String responseString) {
        if (introConnectState.saveToDBAsyncTask != null) {
            introConnectState.saveToDBAsyncTask.cancel(true);
        }
        introConnectState.saveToDBAsyncTask = new SaveToDBAsyncTasks(this, responseString);
        introConnectState.saveToDBAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * finish removes this screen, so Back from the main activity does not return here.
     */
    private void goToApp() {
        NewMainActivity.start(this);
        finish();
    }

    /**
     * Uses the same request and result codes as the WelcomeScreen version: 0 for success, 1 for
     * authentication failure, 2 for other failures.
     */
    private class SearchEventsAsyncTasks extends AsyncTask<Object, Void, Message> {

        private Activity activity;

        public SearchEventsAsyncTasks(Activity activity, boolean refresh) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Message doInBackground(Object... params) {
            Message message = new Message();
            try {
                // The window runs from now to 86,400 seconds later.
                Long start = System.currentTimeMillis() / 1000;
                Long end = start + 3600 * 24;

                GetPlansIndexComplexCommand getPlansCommand = new GetPlansIndexComplexCommand(this.activity, start,
                        end, 0.0, 0.0, 24900f, false, new String[]{});
                message.obj = getPlansCommand.execute(null);
                message.what = 0;
            } catch (AuthenticationException ae) {
                LogUtil.log(WelcomeScreenPrepare.this, TAG, "AuthenticationException while search events request", ae);
                message.what = 1;
                message.obj = ae.getMessage();
            } catch (Exception e) {
                LogUtil.log(WelcomeScreenPrepare.this, TAG, "Problem while search events request", e);
                message.what = 2;
                message.obj = e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(Message result) {
            switch (result.what) {
                case 0:
                    // The database is filled from the RESPONSE_STRING preference; when it is
                    // empty, no save starts and this screen stays open.
                    SharedPreferences spResponseString = getSharedPreferences("RESPONSE_STRING", MODE_PRIVATE);
                    String responseString = spResponseString.getString("responseString", "");
                    if (!responseString.isEmpty()) {
                        saveToDB(responseString);
                    }
                    break;
                default:
                    TransportErrorUtil.processError(result, WelcomeScreenPrepare.this);
                    break;
            }
        }

        public void attach(Activity activity) {
            this.activity = activity;
        }

        public void detach() {
            this.activity = null;
        }
    }

    private class SaveToDBAsyncTasks extends AsyncTask<Void, Void, Message> {

        private Activity activity;
        private String responseString;

        public SaveToDBAsyncTasks(Activity activity, String responseString) {
            this.activity = activity;
            this.responseString = responseString;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Message doInBackground(Void... params) {
            Message message = new Message();
            // The save uses the activity passed in when the task was made.
            DataUtil.saveDataToDatabase(activity, responseString);
            message.what = 0;
            return message;
        }

        @Override
        protected void onPostExecute(Message result) {
            // Opens the main activity once the save in doInBackground has finished.
            goToApp();
        }

        public void attach(Activity activity) {
            this.activity = activity;
        }

        public void detach() {
            this.activity = null;
        }
    }

    /**
     * Holds the running tasks so attach and detach can change which activity they refer to.
     */
    protected static class IntroConnectState {

        public SearchEventsAsyncTasks searchAsyncTask;
        public SaveToDBAsyncTasks saveToDBAsyncTask;

        public void attach(WelcomeScreenPrepare activity) {
            if (searchAsyncTask != null) {
                searchAsyncTask.attach(activity);
            }
            if (saveToDBAsyncTask != null) {
                saveToDBAsyncTask.attach(activity);
            }
        }

        public void detach() {
            if (searchAsyncTask != null) {
                searchAsyncTask.detach();
            }
            if (saveToDBAsyncTask != null) {
                saveToDBAsyncTask.detach();
            }
        }
    }
}

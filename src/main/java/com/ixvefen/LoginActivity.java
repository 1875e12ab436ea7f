/*
 * Signs the user in with a login and password, then loads their plans into the local database
 * before returning RESULT_OK. A click or the Done key checks both fields and starts
 * LoginAsyncTask. On success it stores the login data, registers the user with Intercom, sends the
 * device time zone in a separate task and asks HttpService for the filled plans.
 * GetFilledTasksReceiver reads the fetched response from shared preferences and hands it to
 * SaveToDBAsyncTasks, whose completion finishes the screen. ActivityState carries the tasks and
 * the receiver across a configuration change, detaching them from the old screen and attaching
 * them to the new one.
 */
package com.ixvefen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.analytic.AnalyticActivity;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.LoginViaCannonballCommand;
import com.ixvefen.task.apiv2.DataUtil;
import com.ixvefen.task.apiv2.GetFilledPlansCommand;
import com.ixvefen.task.apiv2.PutTimezoneCommand;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.TimeZone;

public class LoginActivity extends AnalyticActivity {

    private static String TAG = LoginActivity.class.getSimpleName();

    /**
     * Index of each value in the String array passed to LoginAsyncTask.
     */
    private static final int PARAMS_LOGIN_POSITION = 0;
    private static final int PARAMS_PASSWORD_POSITION = 1;
    private static final int PARAMS_SIZE = 2;


    private EditText userBox;
    private EditText passwordBox;
    private Button loginButton;
    private TextView forgotPasswordTextView;
    private View mLoading;
    //it holds the AsyncTasks and GetFilledTasksReceiver
    private ActivityState state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        initViews();
        initListeners();
        // Opens the soft keyboard as the screen appears, with focus on the user field from
        // initViews.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // A log-in still running when the screen is recreated (a rotation) reports to the new one.
        state = (ActivityState) getLastNonConfigurationInstance();
        if (state == null) {
            state = new ActivityState(this);
        }
        // A reused state is pointed at this instance, so its tasks and receiver report here.
        state.attach(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Drops the old screen's references before the state is handed over; the new instance
        // reattaches in onCreate.
        state.detach();
        return state;
    }

    private void initViews() {
        userBox = (EditText) findViewById(R.id.login_user);
        passwordBox = (EditText) findViewById(R.id.login_password);
        loginButton = (Button) findViewById(R.id.login_do_button);
        forgotPasswordTextView = (TextView) findViewById(R.id.login_forgot_pass_textview);
        mLoading = findViewById(R.id.login_loading);

        Typeface typeface = FontUtil.getRobotoRegular(this);
        userBox.setTypeface(typeface);
        passwordBox.setTypeface(typeface);
        userBox.requestFocus();
    }

    private void initListeners() {
        passwordBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true for Done and for any Enter key event, but logs in only on Done or
                // on Enter key-down; for example, the key-up of Enter is consumed without a second
                // attempt.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || event != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || event.getAction() == KeyEvent.ACTION_DOWN) {
                            onLoginPasswordFieldIn();
                        }
                        handled = true;
                    }
                }
                return handled;
            }
        });

        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link comes from a string resource and opens in whatever app handles
                // ACTION_VIEW.
                String stringUri = LoginActivity.this.getString(R.string.forgot_password_link_uri);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringUri));
                startActivity(browserIntent);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onLoginPasswordFieldIn();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the task and receiver references, so the login and save tasks skip their results
        // if they finish after the screen is gone.
        state.detach();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The login field is checked before the password, so with both empty only the login toast
     * shows.
     */
    public void onLoginPasswordFieldIn() {
        hideKeyboard();
        String[] loginParams = new String[PARAMS_SIZE];
        loginParams[PARAMS_LOGIN_POSITION] = String.valueOf(userBox.getText().toString());
        loginParams[PARAMS_PASSWORD_POSITION] = String.valueOf(passwordBox
                .getText().toString());

        if (loginParams[PARAMS_LOGIN_POSITION].contentEquals("")) {
            Toast.makeText(this, R.string.login_login_is_not_set_toast, Toast.LENGTH_SHORT).show();
        } else {
            if (loginParams[PARAMS_PASSWORD_POSITION].contentEquals("")) {
                Toast.makeText(this, R.string.login_pass_is_not_set_toast, Toast.LENGTH_SHORT).show();
            } else {
                // The thread pool executor lets the task run alongside the time zone and save
                // tasks instead of queueing on the serial default.
                state.loginAsyncTask = new LoginAsyncTask(this);
                state.loginAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginParams);
            }
        }
        // The timestamp is written on every call, including when a toast rejects the input and no
        // task starts.
        SharedPreferences settings = getSharedPreferences("default", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        long time = System.currentTimeMillis();
        editor.putLong("loginEmailTimestamp", time).apply();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard whichever field holds it.
        imm.hideSoftInputFromWindow(passwordBox.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(userBox.getWindowToken(), 0);
    }

    /**
     * Swapping the button for the indicator keeps a second login from starting while one runs;
     * only the failure paths swap it back.
     */
    private void showLoading(boolean visibility) {
        if (visibility) {
            mLoading.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
        } else {
            mLoading.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the login command off the main thread and turns its outcome into a Message code: 0 with
     * the user data, 1 with the message of an AuthenticationException, and 2 for any other
     * exception.
     */
    private class LoginAsyncTask extends AsyncTask<String[], Void, Message> {

        private LoginActivity activity;

        public LoginAsyncTask(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected Message doInBackground(String[]... params) {
            Message message = new Message();
            try {
                String[] loginParams = params[0];
                CannonballUserData goodUserData = new LoginViaCannonballCommand(loginParams[0],
                        loginParams[1], activity).execute(null);
                message.what = 0;
                message.obj = goodUserData;
            } catch (AuthenticationException e) {
                LogUtil.log(LoginActivity.this, TAG, "AuthenticationException while request", e);
                message.what = 1;
                message.obj = e.getMessage();
            } catch (Exception e) {
                LogUtil.log(LoginActivity.this, TAG, "Problem while request", e);
                message.what = 2;
                message.obj = e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(Message result) {
            // Null after detach, so a result arriving between screens is dropped.
            if (activity != null) {
                switch (result.what) {
                    case 0:
                        CannonballUserData goodUserData = (CannonballUserData) result.obj;
                        // On success the indicator stays up: storing the login, registering the
                        // uuid with Intercom, sending the time zone and loading plans all follow,
                        // and the screen closes only after the plans are saved.
                        LoginManager.storeLoginData(goodUserData);
                        Intercom.client().registerIdentifiedUser(new Registration().withUserId(goodUserData.getUuid()));
                        sendTimezone();
                        loadData();
                        break;
                    case 1:
                        showLoading(false);
                        Toast.makeText(LoginActivity.this, R.string.invalid_login_or_password_dialog_text,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        showLoading(false);
                        Toast.makeText(LoginActivity.this, R.string.no_connection_to_server_dialog_text,
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }

        public void attach(LoginActivity activity) {
            this.activity = activity;
        }

        public void detach() {
            activity = null;
        }
    }

    /**
     * Static, so it holds no reference to the screen that built it; each screen links itself
     * through attach.
     */
    private static class ActivityState {
        public LoginAsyncTask loginAsyncTask;
        public DetachableResultReceiver getFilledTasksReceiver;
        public TimezoneAsyncTask timezoneAsyncTask;
        public SaveToDBAsyncTasks saveToDBAsyncTask;

        public ActivityState(LoginActivity activity) {
            Handler handler = new Handler();
            getFilledTasksReceiver = new DetachableResultReceiver(handler);
            attach(activity);
        }

        public void attach(LoginActivity activity) {
            // A new GetFilledTasksReceiver replaces the old one so plan results reach the current
            // instance.
            getFilledTasksReceiver.setReceiver(activity.new GetFilledTasksReceiver());
            if (loginAsyncTask != null) {
                loginAsyncTask.attach(activity);
            }
            if (timezoneAsyncTask != null) {
                timezoneAsyncTask.attach(activity);
            }
            if (saveToDBAsyncTask != null) {
                saveToDBAsyncTask.attach(activity);
            }
        }

        public void detach() {
            if (loginAsyncTask != null) {
                loginAsyncTask.detach();
            }
            if (timezoneAsyncTask != null) {
                timezoneAsyncTask.detach();
            }
            if (saveToDBAsyncTask != null) {
                saveToDBAsyncTask.detach();
            }
            getFilledTasksReceiver.clearReceiver();
        }
    }

    /**
     * On error, restores the button and reports the code. On finish, reads the response saved
     * under responseString in the RESPONSE_STRING preferences, not from resultData, and saves it.
     * Other codes are ignored.
     */
    private class GetFilledTasksReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                // error
                case 1:
                    showLoading(false);
                    TransportErrorUtil.processError(
                            resultData.getInt("EXTRA_ERROR_CODE"),
                            LoginActivity.this);
                    break;
                // finished
                case 2:
                    SharedPreferences preferences = getSharedPreferences("RESPONSE_STRING", Context.MODE_PRIVATE);
                    String responseString = preferences.getString("responseString", "");
                    saveToDB(responseString);
                    break;
            }
        }
    }

    /**
     * Sends the device time zone ID, such as "Europe/Berlin", to the server; onPostExecute takes
     * no action for any code, so the login flow neither waits on it nor reacts to it.
     */
    private class TimezoneAsyncTask extends AsyncTask<String[], Void, Message> {

        private LoginActivity activity;

        public TimezoneAsyncTask(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Message doInBackground(String[]... params) {
            Message message = new Message();
            try {
                new PutTimezoneCommand(activity, TimeZone.getDefault().getID()).execute(null);
                message.what = 0;
            } catch (AuthenticationException e) {
                LogUtil.log(LoginActivity.this, TAG, "AuthenticationException while request", e);
                message.what = 1;
                message.obj = e.getMessage();
            } catch (Exception e) {
                LogUtil.log(LoginActivity.this, TAG, "Problem while request", e);
                message.what = 2;
                message.obj = e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(Message result) {
            switch (result.what) {
                case 1:
                    break;
            }
        }

        public void attach(LoginActivity activity) {
            this.activity = activity;
        }

        public void detach() {
            activity = null;
        }
    }

    private class SaveToDBAsyncTasks extends AsyncTask<Void, Void, Void> {

        private LoginActivity activity;
        private String responseString;

        public SaveToDBAsyncTasks(LoginActivity activity, String responseString) {
            this.activity = activity;
            this.responseString = responseString;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The save runs off the main thread; afterGetFilledSelf follows only once it returns.
            DataUtil.saveDataToDatabase(activity, responseString);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The screen attached now, which after a rotation is the recreated one.
            if (activity != null) {
                activity.afterGetFilledSelf();
            }
        }

        public void attach(LoginActivity activity) {
            this.activity = activity;
        }

        public void detach() {
            this.activity = null;
        }
    }

    /**
     * A pending save is cancelled with interruption, and a cancelled AsyncTask skips
     * onPostExecute, so only the latest save can finish the screen.
     */
    private void saveToDB(String responseString) {
        if (state.saveToDBAsyncTask != null) {
            state.saveToDBAsyncTask.cancel(true);
        }
        state.saveToDBAsyncTask = new SaveToDBAsyncTasks(this, responseString);
        state.saveToDBAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Ends the flow; the caller gets RESULT_OK with no data.
     */
    private void afterGetFilledSelf() {
        setResult(RESULT_OK);
        finish();
    }

    private void loadData() {
        HttpService.request(this, state.getFilledTasksReceiver, new GetFilledPlansCommand(this));
    }

    /**
     * A task is created only when none is held; when one is held, it is cancelled without
     * interruption and no new one starts.
     */
    private void sendTimezone() {
        if (state.timezoneAsyncTask != null) {
            state.timezoneAsyncTask.cancel(false);
        } else {
            state.timezoneAsyncTask = new TimezoneAsyncTask(this);
            state.timezoneAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{});
        }
    }
}

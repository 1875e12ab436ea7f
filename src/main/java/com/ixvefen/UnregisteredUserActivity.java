/*
 * Shows the sign-in screen for users who are not yet signed in, starting a Facebook login, a login
 * screen or a registration screen. On a successful Facebook login it fetches the profile, hands it
 * to a background login task, and on success stores the returned user data, sends the device
 * timezone and turns on the phone's calendars, with the callback field opening the main screen.
 * Running background tasks live in an ActivityState object and are detached in onDestroy so they
 * stop holding this activity. Location and calendar permissions are requested as the screen is
 * created.
 */
package com.ixvefen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixvefen.analytic.AnalyticActivity;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.FacebookUserData;
import com.ixvefen.data.SocialNetworkData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.LoginViaFacebookCommand;
import com.ixvefen.task.apiv2.PutTimezoneCommand;
import com.ixvefen.util.CalendarUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UnregisteredUserActivity extends AnalyticActivity
{
    private static final String TAG = UnregisteredUserActivity.class.getSimpleName();
    public static final int NEW_REGISTRATION_COMPLETE = 3;

    private static final int FACEBOOK_SHARE = 0;

    private static final int DIALOG_LOGIN_VIA_FACEBOOK = 6;
    /**
     * Request codes for startActivityForResult; onActivityResult matches them, and
     * LOGIN_REQUEST_CODE is also the only code onRequestPermissionsResult handles.
     */
    public static final int LOGIN_REQUEST_CODE = 1;
    public static final int REGISTRATION_REQUEST_CODE = 2;

    /**
     * Passed to requestPermissions for location and calendar in onCreate; no branch in
     * onRequestPermissionsResult matches either value.
     */
    public static final int MY_PERMISSIONS_REQUEST_GPS = 101;
    public static final int MY_PERMISSIONS_REQUEST_CALENDAR_FIRST = 201;

    /**
     * The Facebook SDK delivers its login result through this manager, so onActivityResult must
     * forward every result to it.
     */
    private CallbackManager mCallbackManager;


    public static Runnable run;

    private static final String EXTRA_ERROR_MESSAGE = "EXTRA_ERROR_MESSAGE";

    private Button mLoginButton;
    private View mLoginForm;
    private View mLoginLoading;



    private static final String EXTRA_FACEBOOK_USER_DATA = "EXTRA_FACEBOOK_USER_DATA";
    private static final String EXTRA_CANNONBALL_USER_DATA = "EXTRA_CANNONBALL_USER_DATA";


    private static final int FACEBOOK_LOGIN_REQUEST_CODE = 1000;

    public static final int LOGIN_SUCCESS = 4;

    /**
     * Holds the running login and timezone tasks so that onDestroy can detach them.
     */
    private ActivityState state;

    /**
     * Invoked after calendars are turned on, or directly when calendar permission is denied, and
     * always ends this screen by opening the main activity.
     */
    private CalendarUtil.FacebookAsyncTaskCallback callback = new CalendarUtil.FacebookAsyncTaskCallback() {
        @Override
        public void afterCalendarsLoad() {
            NewMainActivity.start(UnregisteredUserActivity.this);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unregistered_user);

        // Must exist before the login button can be clicked, because loginOnFacebook registers its
        // callback on this manager.
        mCallbackManager = CallbackManager.Factory.create();



        initViews();


        // The state is created new on every onCreate, so both task fields start null and attach
        // has nothing to rebind.
        state = new ActivityState(this);


        // When Android says a rationale should be shown, only a toast appears and no request is
        // made in this pass, so the permission stays ungranted until a later request.
        if (ContextCompat.checkSelfPermission(UnregisteredUserActivity.this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(UnregisteredUserActivity.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(UnregisteredUserActivity.this, "Please allow the use of GPS in this app", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(UnregisteredUserActivity.this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_GPS);
            }
        }

        if (ContextCompat.checkSelfPermission(UnregisteredUserActivity.this,
                android.Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(UnregisteredUserActivity.this,
                    android.Manifest.permission.READ_CALENDAR)
                    ) {
                Toast.makeText(UnregisteredUserActivity.this, "Please allow the use of Calendar in this app", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(UnregisteredUserActivity.this,
                        new String[]{android.Manifest.permission.READ_CALENDAR},
                        MY_PERMISSIONS_REQUEST_CALENDAR_FIRST);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds the login form, the loading view and the Facebook button; showLoading later swaps the
     * form and the loading view.
     */
    private void initViews() {

        mLoginButton = (Button) findViewById(R.id.unregistered_user_login_with_facebook_button);
        mLoginForm = findViewById(R.id.login_form);
        mLoginLoading = findViewById(R.id.login_loading);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginOnFacebook();
            }
        });


    }

    /**
     * Starts the Facebook login and then registers the result callback; the result arrives later
     * through onActivityResult and mCallbackManager, so registering after starting still catches
     * it. Each click registers a new callback.
     */
    private void loginOnFacebook() {

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile, email, user_friends"));

        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // Token and Facebook ID come from the access token; name and email are
                        // filled in by the Graph request below.
                        final FacebookUserData fbUser = new FacebookUserData();

                        fbUser.setoAuthToken(loginResult.getAccessToken().getToken());
                        fbUser.setFbId(loginResult.getAccessToken().getUserId());

                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {

                                        try {

                                            // getString throws JSONException when "name" is
                                            // missing, which ends in the error toast and no login;
                                            // email is optional and is set only when present.
                                            fbUser.setName(object.getString("name"));

                                            if (object.has("email")) {
                                                fbUser.setEmail(object.getString("email"));
                                            }

                                            // Runs only after the profile has been read, so the
                                            // login task always gets a user object with a name.
                                            doFacebookLogin(fbUser);

                                        } catch (JSONException e) {

                                            e.printStackTrace();

                                            Toast.makeText(UnregisteredUserActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();

                                            return;
                                        }



                                    }
                                });
                        // Limits the Graph "me" request to the id, name and email fields that the
                        // callback reads.
                        Bundle parameters = new Bundle();

                        parameters.putString("fields", "id, name, email");

                        request.setParameters(parameters);

                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {

                        // A cancelled login clears the Facebook session, so the next click starts
                        // from a clean state.
                        LoginManager.getInstance().logOut();

                    }

                    @Override
                    public void onError(FacebookException exception) {

                        Toast.makeText(UnregisteredUserActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
                        LoginManager.getInstance().logOut();

                        return;
                    }
                });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the activity reference in any running task, so onPostExecute skips its work
        // instead of driving a destroyed screen.
        state.detach();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Back sends the whole task to the background instead of finishing this screen, so the
        // user cannot go back past it.
        boolean status = true;
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
        {
            moveTaskToBack(true);
        }
        else
        {
            status = super.onKeyDown(keyCode, event);
        }
        return status;
    }

    public void sendToLoginActivity(View view)
    {
        // Opens the login screen only when checkNetwork returns false; a true result shows the
        // no-internet toast.
        if (!HttpService.checkNetwork(this))
        {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        }
        else
        {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    private void showLoading(boolean visibility) {

        if (visibility) {
            mLoginLoading.setVisibility(View.VISIBLE);
            mLoginForm.setVisibility(View.GONE);
        } else {
            mLoginLoading.setVisibility(View.GONE);
            mLoginForm.setVisibility(View.VISIBLE);
        }
    }

    public void sendToRegistrationActivity(View view)
    {
        if (!HttpService.checkNetwork(this))
        {
            // Records the time of the registration start in the "default" preferences under
            // "signupTimestamp" before the registration screen opens.
            SharedPreferences userData = getSharedPreferences("default", 0);
            SharedPreferences.Editor editor = userData.edit();

            long signupTimestamp = System.currentTimeMillis();
            editor.putLong("signupTimestamp", signupTimestamp).apply();
            Intent intent = new Intent(this, com.ixvefen.RegistrationActivity.class);
            startActivityForResult(intent, REGISTRATION_REQUEST_CODE);
        }
        else
        {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Keeps the task in state so onDestroy can detach it; it runs on the thread pool rather than
     * the serial executor.
     */
    private void doFacebookLogin(FacebookUserData fbUserData) {
        state.loginViaFacebookAsyncTask = new LoginViaFacebookAsyncTask(this);
        state.loginViaFacebookAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fbUserData);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwarded first so the Facebook SDK sees its own request code before the switch checks
        // ours.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case LOGIN_REQUEST_CODE:

                // A successful login screen result follows the same path as a Facebook login:
                // timezone upload, then calendars.
                if (resultCode == RESULT_OK)
                {
                    sendBackWithSuccessfulLogin();
                }

                break;

            case REGISTRATION_REQUEST_CODE:
                if (resultCode == RESULT_OK)
                {
                    // A completed registration only closes this screen; no timezone or calendar
                    // step runs here.
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults array means the request was cancelled and is handled like a
            // denial.
            case LOGIN_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Navigation happens inside the calendar callback. On denial no calendar is
                    // marked synced and the callback opens the main screen after the toast.
                    CalendarUtil.turnOnAllCalendarsOnPhone(UnregisteredUserActivity.this, callback);

                } else {
                    Toast.makeText(UnregisteredUserActivity.this, "Your calendar won't be used", Toast.LENGTH_SHORT).show();
                    // Calls the callback directly, so a denial still opens the main screen.
                    callback.afterCalendarsLoad();
                }
                return;
            }
        }
    }

    /**
     * The timezone task runs in the background while the calendar helper asks for permission and
     * then invokes callback, which opens the main screen.
     */
    public void sendBackWithSuccessfulLogin()
    {
        sendTimezone();

        CalendarUtil.turnOnAllCalendersOnPhonePermission(UnregisteredUserActivity.this, callback);
    }

    private void sendTimezone()
    {
        // If a timezone task already exists it is only cancelled and no new one starts; a task is
        // created and run only when the field is null.
        if (state.timezoneAsyncTask != null)
        {
            state.timezoneAsyncTask.cancel(false);
        }
        else
        {
            state.timezoneAsyncTask = new TimezoneAsyncTask(this);
            state.timezoneAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][] {});
        }
    }

    /**
     * Opens registration with the names, email and social data prefilled; a RESULT_OK reply
     * finishes this screen through onActivityResult.
     */
    public void sendToRegistrationActivity(final String email, final String name, final String lastName, final SocialNetworkData socialNetworkData)
    {
        Intent intent = new Intent(this, com.ixvefen.RegistrationActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("name", name);
        intent.putExtra("lastName", lastName);
        intent.putExtra("extraSocialData", socialNetworkData);
        startActivityForResult(intent, REGISTRATION_REQUEST_CODE);
    }

    private void goToServerTest() {
        Intent intent = new Intent(this, ChangeServerAddress.class);
        startActivity(intent);
    }

    /**
     * Groups the background tasks that must lose their activity reference when the activity is
     * destroyed.
     */
    private static class ActivityState
    {
        public LoginViaFacebookAsyncTask loginViaFacebookAsyncTask;
        public TimezoneAsyncTask timezoneAsyncTask;


        public ActivityState(UnregisteredUserActivity activity)
        {
            attach(activity);
        }

        public void attach(UnregisteredUserActivity activity)
        {

            if (loginViaFacebookAsyncTask != null)
            {
                loginViaFacebookAsyncTask.attach(activity);
            }
            if (timezoneAsyncTask != null)
            {
                timezoneAsyncTask.attach(activity);
            }

        }

        /**
         * Either task may be null, because each is created only when its flow first runs.
         */
        public void detach()
        {
            if (loginViaFacebookAsyncTask != null)
            {
                loginViaFacebookAsyncTask.detach();
            }
            if (timezoneAsyncTask != null)
            {
                timezoneAsyncTask.detach();
            }

        }
    }


    /**
     * Sends the Facebook profile to the server in the background and picks the next screen from
     * the outcome.
     */
    private class LoginViaFacebookAsyncTask extends AsyncTask<Object, Void, Message>
    {

        private UnregisteredUserActivity activity;

        public LoginViaFacebookAsyncTask(UnregisteredUserActivity activity)
        {
            this.activity = activity;
        }

        /**
         * Runs on the UI thread before the background work, hiding the form behind the loading
         * view.
         */
        protected void onPreExecute()
        {
            showLoading(true);
        }

        /**
         * Encodes the outcome in msg.what: 0 for success, 1 for an authentication failure and 2
         * for any other exception, with the error text in msg.obj.
         */
        protected Message doInBackground(Object... params)
        {
            Message msg = new Message();
            Bundle data = new Bundle();
            msg.setData(data);
            try
            {
                FacebookUserData facebookUserData = (FacebookUserData) params[0];
                // The Facebook data is stored before the request, so the error branches in
                // onPostExecute can still read it for registration.
                data.putSerializable(EXTRA_FACEBOOK_USER_DATA, facebookUserData);

                // If the task was cancelled first, no request is made and msg.what stays at its
                // default 0 with no user data stored.
                if (!isCancelled())
                {
                    LoginViaFacebookCommand command = new LoginViaFacebookCommand(facebookUserData, activity);
                    CannonballUserData cannonballUserData = command.execute(null);

                    msg.what = 0;
                    data.putSerializable(EXTRA_CANNONBALL_USER_DATA, cannonballUserData);
                }
            }
            catch (AuthenticationException e)
            {
                LogUtil.log(UnregisteredUserActivity.this, TAG, "AuthenticationException while request", e);
                msg.what = 1;
                msg.obj = e.getMessage();
            }
            catch (Exception e)
            {
                LogUtil.log(UnregisteredUserActivity.this, TAG, "Problem while request", e);
                msg.what = 2;
                msg.obj = e.getMessage();
            }
            return msg;
        }

        protected void onPostExecute(Message msg)
        {
            // A null activity means onDestroy detached the task, so the result is dropped.
            if (activity != null)
            {
                Bundle data = msg.getData();
                switch (msg.what)
                {
                    case 0:

                        // Stores the server user data and then runs the same timezone and calendar
                        // steps as a login screen success.
                        CannonballUserData freshUserData = (CannonballUserData) data.getSerializable(EXTRA_CANNONBALL_USER_DATA);

                        com.ixvefen.connection.LoginManager.storeLoginData(freshUserData);

                        activity.sendBackWithSuccessfulLogin();

                        break;
                    case 1:

                        // An authentication failure is treated as an unknown Facebook user, so
                        // registration opens prefilled from the Facebook profile.
                        showLoading(false);
                        FacebookUserData facebookUserData1 = (FacebookUserData) data.getSerializable(EXTRA_FACEBOOK_USER_DATA);
                        activity.sendToRegistrationActivity(facebookUserData1.getEmail(), facebookUserData1.getName(), facebookUserData1.getLastName(),
                                new SocialNetworkData(SocialNetworkData.RegistrationType.FACEBOOK, facebookUserData1.getFbId(), facebookUserData1.getoAuthToken()));
                        break;
                    default:

                        // Any other error is first reported through TransportErrorUtil, and then
                        // registration opens with the same Facebook data as in case 1.
                        showLoading(false);
                        TransportErrorUtil.processError(msg, UnregisteredUserActivity.this);

                        FacebookUserData facebookUserData = (FacebookUserData) data.getSerializable(EXTRA_FACEBOOK_USER_DATA);
                        activity.sendToRegistrationActivity(facebookUserData.getEmail(), facebookUserData.getName(), facebookUserData.getLastName(),
                                new SocialNetworkData(SocialNetworkData.RegistrationType.FACEBOOK, facebookUserData.getFbId(), facebookUserData.getoAuthToken()));

                        break;
                }
            }
        }

        public void attach(UnregisteredUserActivity activity)
        {
            this.activity = activity;
        }

        public void detach()
        {
            activity = null;
        }
    }

    /**
     * Uploads the device timezone ID once, with its result codes built the same way as the login
     * task.
     */
    private class TimezoneAsyncTask extends AsyncTask<String[], Void, Message>
    {
        private UnregisteredUserActivity activity;

        public TimezoneAsyncTask(UnregisteredUserActivity activity)
        {
            this.activity = activity;
        }

        protected void onPreExecute()
        {
        }

        @Override
        protected Message doInBackground(String[]... args)
        {
            Message msg = new Message();
            try
            {
                // Sends the default zone's ID, such as "Europe/Berlin", and not an offset, so the
                // zone's daylight saving rules go with it.
                PutTimezoneCommand command = new PutTimezoneCommand(activity, TimeZone.getDefault().getID());
                command.execute(null);
                msg.what = 0;
            }
            catch (AuthenticationException e)
            {
                LogUtil.log(UnregisteredUserActivity.this, TAG, "AuthenticationException while request", e);
                msg.what = 1;
                msg.obj = e.getMessage();
            }
            catch (Exception e)
            {
                LogUtil.log(UnregisteredUserActivity.this, TAG, "Problem while request", e);
                msg.what = 2;
                msg.obj = e.getMessage();
            }
            return msg;
        }

        /**
         * Every outcome, success or either error code, is ignored here; failures are only logged
         * in doInBackground.
         */
        protected void onPostExecute(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    break;
                default:
                    break;
            }
        }

        /**
         * Rebinds the task to a new activity; detach clears the reference with null.
         */
        public void attach(UnregisteredUserActivity loginActivity)
        {
            activity = loginActivity;
        }

        public void detach()
        {
            activity = null;
        }
    }


}

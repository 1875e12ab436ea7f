/*
 * Shows the account and settings screen: each button opens another screen, an outside app, or
 * starts a background server call. initViews must run before setListeners, because the listeners
 * are attached to the button fields it fills in. The friends, requests and logout paths share one
 * progress dialog: it is shown before the task runs and dismissed in the task's onPostExecute.
 * Each background task wraps its outcome in a Message whose what is 0 for success, 1 for an
 * AuthenticationException and 2 for any other exception. Any non-zero code is passed to
 * TransportErrorUtil.processError. On a successful logout the task clears local login, database
 * and preference state, then opens the unregistered screen in a new task.
 */
package com.ixvefen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixvefen.data.FriendsData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.fragment.MyStreamsFragment;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.LoginSignoffCommand;
import com.ixvefen.task.apiv2.GetFriendRequestsCommand;
import com.ixvefen.task.apiv2.GetUserFriendsCommand;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.SocialUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.facebook.login.LoginManager;
import com.google.android.c2dm.C2DMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import io.intercom.android.sdk.Intercom;

/**
 * Has no constructor or setup logic of its own; all wiring happens in onCreate, and the three
 * inner AsyncTasks reach back into the activity through its outer instance.
 */
public class ProfileActivity extends FragmentActivity {

    /**
     * Log tag passed to LogUtil.log when either server-loading task fails.
     */
    private static final String TAG = "Profile_Activity";

    private NewPlanActionBar actionBar;

    private Button logoutButton;
    private Button profileButton;
    private Button editButton;
    private Button passwordButton;
    private Button interestingCalendarsButton;
    private Button myStreamsButton;
    private Button followingsButton;
    private Button requestsButton;
    private Button networksButton;

    private Button helpButton;
    private Button termsButton;
    private Button rateButton;
    private Button licenseButton;
    private Button surveyButton;
    private Button feedbackButton;
    private Button faqButton;

    /**
     * One dialog shared by the friends, requests and logout tasks; it is built once in initViews,
     * so all three show the same instance.
     */
    private Dialog progressDialog;

    /**
     * Request codes for startActivityForResult; the friends list and the social networks screen
     * both use PROFILE_DETAILS_REQUEST_CODE, so results from those two screens cannot be told
     * apart by code alone.
     */
    private static final int PROFILE_VIEW_REQUEST_CODE = 0;
    private static final int PROFILE_DETAILS_REQUEST_CODE = 1;
    private static final int PROFILE_CHANGE_REQUEST_CODE = 4;

    /**
     * Runs when the user cancels the shared progress dialog; it stops HttpService before
     * dismissing, but the AsyncTask itself is not cancelled, so its onPostExecute still runs
     * later.
     */
    private DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            stopService(new Intent(ProfileActivity.this, HttpService.class));
            dialog.dismiss();
        }
    };

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if a ProfileActivity is already in the back stack, the
     * activities above it are removed and that instance is brought forward instead of a second
     * copy being stacked.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();
        setListeners();
    }

    /**
     * Looks up every button and the action bar from activity_settings; each cast assumes the id
     * exists in that layout, otherwise the later setTypeface or setOnClickListener calls throw
     * NullPointerException.
     */
    private void initViews() {
        actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
        actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
        actionBar.setTitle(getString(R.string.profile_fragment_title));

        profileButton = (Button) findViewById(R.id.profile_user_profile_button);

        editButton = (Button) findViewById(R.id.profile_settings_profile_button);
        passwordButton = (Button) findViewById(R.id.profile_settings_password_button);
        interestingCalendarsButton = (Button) findViewById(R.id.profile_settings_interesting_calendars_button);
        myStreamsButton = (Button) findViewById(R.id.profile_settings_my_streams);
        requestsButton = (Button) findViewById(R.id.profile_settings_requests_button);
        followingsButton = (Button) findViewById(R.id.profile_settings_followings_button);
        networksButton = (Button) findViewById(R.id.profile_settings_networks_button);
        helpButton = (Button) findViewById(R.id.profile_settings_help_button);
        termsButton = (Button) findViewById(R.id.profile_settings_terms_button);
        rateButton = (Button) findViewById(R.id.profile_settings_rate_button);
        licenseButton = (Button) findViewById(R.id.profile_settings_license_button);
        surveyButton = (Button) findViewById(R.id.profile_settings_survey_button);
        feedbackButton = (Button) findViewById(R.id.profile_settings_feedback_button);
        faqButton = (Button) findViewById(R.id.profile_settings_faq_button);
        logoutButton = (Button) findViewById(R.id.profile_settings_logout_button);

        // The dialog is created here but not shown; it is cancelable, and cancelling it goes
        // through onCancel above.
        progressDialog = DialogUtil.createCancelableProgressDialog(ProfileActivity.this, R.string.loading_dialog_text, onCancel);

        initTypefaces();
    }

    /**
     * Applies the Roboto regular face to most buttons; profileButton and requestsButton are not in
     * this list, so they keep the layout's typeface.
     */
    private void initTypefaces() {
        Typeface regular = FontUtil.getRobotoRegular(this);
        editButton.setTypeface(regular);
        passwordButton.setTypeface(regular);
        interestingCalendarsButton.setTypeface(regular);
        myStreamsButton.setTypeface(regular);
        networksButton.setTypeface(regular);
        followingsButton.setTypeface(regular);
        helpButton.setTypeface(regular);
        termsButton.setTypeface(regular);
        rateButton.setTypeface(regular);
        licenseButton.setTypeface(regular);
        surveyButton.setTypeface(regular);
        feedbackButton.setTypeface(regular);
        faqButton.setTypeface(regular);
        logoutButton.setTypeface(regular);
    }

    private void setListeners() {

        // The action bar was set to the left-button layout in initViews, so its left button acts
        // as Back and simply finishes this screen.
        actionBar.setLeftButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUserProfileActivity();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startProfileChangeActivity();
            }

        });

        passwordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditPasswordActivity.start(ProfileActivity.this);
            }

        });

        networksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProfileSocialActivity();
            }
        });

        interestingCalendarsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(ProfileActivity.this, InterestingCalendarsActivity.class));
            }
        });
        // MyStreamsFragment.IS_ACTIVITY set to true tells the hosted fragment it is running inside
        // a standalone activity.
        myStreamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(ProfileActivity.this, MyStreamsActivity.class);
                i.putExtra(MyStreamsFragment.IS_ACTIVITY, true);
                startActivity(i);
            }
        });
        // Following and requests are not opened directly: their data is fetched from the server
        // first, and the next screen starts only when the task returns a non-null FriendsData.
        followingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFriendsFromServer();
            }
        });

        requestsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getRequestsFromServer();
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Builds a store details URL from this app's own package name, so the link follows
                // whatever applicationId the build uses.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        });

        licenseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(ProfileActivity.this, LicenseActivity.class));
            }
        });

        surveyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(ProfileActivity.this, SurveyActivity.class));
            }
        });

        faqButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(ProfileActivity.this, FaqActivity.class));
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProfileActivity.this, HelpActivity.class));
            }
        });

        // Builds a support email whose body already holds the app version, SDK level, device,
        // model and product, so replies carry enough context to reproduce issues.
        feedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                String appVersion;

                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    appVersion = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    appVersion = "";
                }

                String info = "App Version: " + appVersion + "\nAndroid Version: " + Build.VERSION.SDK_INT + "\nDevice: " + Build.DEVICE + "\nDevice Model: " + Build.MODEL
                        + "\nDevice Product: " + Build.PRODUCT + "\n\n";

                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email, and the
                // chooser is created with a null title, so the platform default title is used.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Cannonball Feedback");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                Intent mailer = Intent.createChooser(intent, null);
                startActivity(mailer);
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.term_of_service_link_uri)));
                startActivity(intent);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logout();
            }

        });
    }

    /**
     * Asks for confirmation first; only the positive button unregisters from C2DM push messaging
     * and starts logoutTask, while the negative button just dismisses the dialog.
     */
    private void logout() {

        final DialogInterface.OnClickListener logoutDialogCliclListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                C2DMessaging.unregister(ProfileActivity.this);
                logoutTask();
            }
        };

        final DialogInterface.OnClickListener cancelDialogCliclListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        Dialog d = new AlertDialog.Builder(this).setTitle(R.string.logout_dialog_title).setMessage(R.string.logout_dialog_message)
                .setPositiveButton(R.string.logout_dialog_positive_btn, logoutDialogCliclListener).setNegativeButton(R.string.cancel, cancelDialogCliclListener).create();
        d.show();
    }

    /**
     * The Facebook session and the Intercom user are reset here, before the server sign-off runs,
     * so they stay reset even if LogoutAsyncTask later reports an error. executeOnExecutor runs
     * the task on the shared thread pool instead of the serial AsyncTask queue.
     */
    public void logoutTask() {
        LoginManager.getInstance().logOut();
        Intercom.client().reset();
        new LogoutAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the preference file named "default" is wiped; other preference files are left alone.
     * commit writes synchronously on the UI thread, and its boolean result is ignored.
     */
    private void clearSharedPreferences() {
        SharedPreferences prefs = getSharedPreferences("default", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * The dialog is shown before the task starts so the user cannot tap again while it loads.
     * Below API 11, executeOnExecutor does not exist, so plain execute is used instead.
     */
    private void getFriendsFromServer() {
        progressDialog.show();
        LoadFriendsAsyncTasks loadFriendsAsyncTask = new LoadFriendsAsyncTasks(this);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            loadFriendsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadFriendsAsyncTask.execute();
        }
    }

    /**
     * Same pattern as getFriendsFromServer: show the shared dialog, then run
     * GetFriendRequestsAsyncTask on the thread pool on API 11 and newer, or with execute on older
     * releases.
     */
    private void getRequestsFromServer() {
        progressDialog.show();
        GetFriendRequestsAsyncTask getFriendRequestsAsyncTask = new GetFriendRequestsAsyncTask();
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            getFriendRequestsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getFriendRequestsAsyncTask.execute();
        }
    }

    /**
     * Passes the fetched FriendsData under "friends_data" with the action "VIEW_MY_FRIEND_LIST".
     * CLEAR_TOP reuses an existing FriendsActivity in the back stack if there is one.
     */
    private void startFriendsActivity(FriendsData friendsData) {
        Intent i = new Intent(this, FriendsActivity.class);
        i.putExtra("friends_data", friendsData);
        i.putExtra("EXTRA_ACTION", "VIEW_MY_FRIEND_LIST").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, PROFILE_DETAILS_REQUEST_CODE);
    }

    private void startRequestsActivity(FriendsData friends) {
        RequestsActivity.startRequestsActivity(this, friends);
    }

    /**
     * Opens the current user's own profile by passing the logged-in user's data as "EXTRA_USER",
     * with "IS_ACTIVITY" set to true.
     */
    private void startUserProfileActivity() {
        Intent intent = new Intent(this, ProfileUserActivity.class);
        intent.putExtra("EXTRA_USER", com.ixvefen.connection.LoginManager.getInstance().getCurrentUserData());
        intent.putExtra("IS_ACTIVITY", true);
        startActivityForResult(intent, PROFILE_VIEW_REQUEST_CODE);
    }

    private void startProfileChangeActivity() {
        Intent intent = new Intent(this, ProfileChangeActivity.class);
        startActivityForResult(intent, PROFILE_CHANGE_REQUEST_CODE);
    }

    private void startProfileSocialActivity() {
        Intent intent = new Intent(this, ProfileSocialActivity.class);
        startActivityForResult(intent, PROFILE_DETAILS_REQUEST_CODE);
    }

    /**
     * Fetches the current user's friends off the UI thread and opens FriendsActivity with them. It
     * keeps its own reference to the activity, and onPostExecute does nothing if that reference is
     * null.
     */
    private class LoadFriendsAsyncTasks extends AsyncTask<Object, Void, Message> {

        ProfileActivity activity;

        public LoadFriendsAsyncTasks(ProfileActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Message doInBackground(Object... params) {
            // A new Message starts with what equal to 0; the branches below set what explicitly,
            // so the code does not depend on that default here.
            Message message = new Message();
            try {
                // Calls GetUserFriendsCommand with the current user's uuid and the fixed arguments
                // 0, 200 and false; this fails with an exception if no current user data is set.
                message.obj = new GetUserFriendsCommand(ProfileActivity.this, com.ixvefen.connection.LoginManager.getInstance().getCurrentUserData().getUuid(), 0, 200, false).execute(null);
                message.what = 0;
            } catch (AuthenticationException e) {
                LogUtil.log(ProfileActivity.this, TAG, "AuthenticationException while search events request", e);
                message.what = 1;
                message.obj = e.getMessage();
            } catch (Exception e) {
                LogUtil.log(ProfileActivity.this, TAG, "Problem while search events request", e);
                message.what = 2;
                message.obj = e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(Message result) {
            // Dismisses the shared dialog whether the call succeeded or failed, before deciding
            // what to show.
            if (progressDialog != null)
                progressDialog.dismiss();

            if (activity != null) {
                switch (result.what) {
                    case 0:
                        FriendsData friends = (FriendsData) result.obj;
                        // A success code with a null payload shows a generic "Oops" toast instead
                        // of opening an empty list.
                        if (friends != null)
                            startFriendsActivity(friends);
                        else
                            Toast.makeText(ProfileActivity.this, "Oops", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        TransportErrorUtil.processError(result, activity);
                        break;
                }
            }
        }
    }

    /**
     * Works like LoadFriendsAsyncTasks but for pending friend requests; it has no activity field
     * and uses the outer instance directly.
     */
    private class GetFriendRequestsAsyncTask extends AsyncTask<Object, Void, Message> {

        @Override
        protected Message doInBackground(Object... params) {
            Message message = new Message();
            try {
                GetFriendRequestsCommand command = new GetFriendRequestsCommand(ProfileActivity.this);
                message.obj = command.execute(null);
                message.what = 0;
            } catch (AuthenticationException e) {
                LogUtil.log(ProfileActivity.this, TAG, "AuthenticationException while getting friend request", e);
                message.what = 1;
                message.obj = e.getMessage();
            } catch (Exception e) {
                LogUtil.log(ProfileActivity.this, TAG, "Problem while getting friend request", e);
                message.what = 2;
                message.obj = e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(Message result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Case 0 opens RequestsActivity with the data, or shows a toast when the command
            // returned null. Codes 1 and 2 carry the exception message in obj and go to
            // TransportErrorUtil.
            switch (result.what) {
                case 0:
                    final FriendsData friends = (FriendsData) result.obj;
                    if (friends != null) {
                        startRequestsActivity(friends);
                    } else {
                        Toast.makeText(ProfileActivity.this, "Oops", Toast.LENGTH_LONG).show();
                        break;
                    }
                    break;
                default:
                    TransportErrorUtil.processError(result, ProfileActivity.this);
                    break;
            }
        }
    }

    /**
     * Signs the user out on the server, then, only if that succeeds, removes all local traces of
     * the session.
     */
    private class LogoutAsyncTask extends AsyncTask<Void, Void, Message> {

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Message doInBackground(Void... params) {
            // No branch sets what on success, so a sign-off that completes normally relies on the
            // Message default of 0 to reach the success case in onPostExecute.
            Message message = new Message();

            try {
                // Sends the current user's data with an empty string as the third argument; only
                // the exception matters here, since the return value is ignored.
                LoginSignoffCommand command = new LoginSignoffCommand(ProfileActivity.this, com.ixvefen.connection.LoginManager.getInstance().getCurrentUserData(), "");
                command.execute(null);
            } catch (AuthenticationException e) {
                message.what = 1;
                message.obj = e.getMessage();
            } catch (Exception e) {
                message.what = 2;
                message.obj = e.getMessage();
            }

            return message;
        }

        @Override
        protected void onPostExecute(Message result) {
            progressDialog.dismiss();

            // Example: an AuthenticationException leaves what at 1, so none of the local clearing
            // below runs and the user stays on this screen with an error from TransportErrorUtil.
            switch (result.what) {
                case 0:
                    com.ixvefen.connection.LoginManager.logout();

                    SocialUtil.getInstance().logout();

                    // ORMLite counts helper users: this getHelper is matched by the releaseHelper
                    // call below, which keeps the shared helper's reference count balanced.
                    DatabaseHelper helper = OpenHelperManager.getHelper(ProfileActivity.this, DatabaseHelper.class);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    // Drops every table, then calls the helper's onCreate with the writable
                    // database so it can build the schema again, leaving the same tables but no
                    // data.
                    helper.dropAllTable(helper.getConnectionSource());
                    helper.onCreate(db);

                    OpenHelperManager.releaseHelper();

                    // Preferences are cleared after the database, so nothing from the logged-out
                    // session is left in either store before the unregistered screen opens.
                    clearSharedPreferences();

                    Intent intent = new Intent(ProfileActivity.this, UnregisteredUserActivity.class);
                    // NEW_TASK together with CLEAR_TASK starts the unregistered screen at the root
                    // of a fresh task, so Back cannot return to screens of the logged-out user.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    finish();
                    break;
                default:
                    TransportErrorUtil.processError(result, ProfileActivity.this);
                    break;
            }

        }

    }

}

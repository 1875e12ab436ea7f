/*
 * Runs the sign-up screen: it prefills name and email from intent extras, the contacts profile and
 * the first device account, validates the form, and sends a create-account command through
 * HttpService. Results come back through three DetachableResultReceivers held in ActivityState. A
 * successful create stores the login and either goes straight to the welcome screen or, when a
 * photo was attached, uploads the image. The upload result then triggers an account update, and
 * only that update's success moves on. The userData field set by the create step is read by both
 * later steps, so the chain must run in this order.
 */
package com.ixvefen;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.analytic.GoogleAnalytics;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.SocialNetworkData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.AccountUpdateCommand;
import com.ixvefen.task.CreateAccountCommand;
import com.ixvefen.task.UploadProfileImageCommand;
import com.ixvefen.util.CalendarUtil;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.File;
import java.util.regex.Pattern;

/**
 * The photo is picked through the inherited startCamera, startGallery and getAttachedImageFile,
 * and showImagePreview is overridden to display it.
 */
public class RegistrationActivity extends AttachImageActivity {
    private static final String TAG = RegistrationActivity.class.getSimpleName();
    /**
     * Id for the cancelable progress dialog shown during the image upload and account update
     * steps; account creation itself uses the inline progress bar instead.
     */
    private static final int CREATE_ACCOUNT_DIALOG_ID = 0;
    public static final String EXTRA_NAME_KEY = "name";
    public static final String EXTRA_LAST_NAME_KEY = "lastName";
    public static final String EXTRA_EMAIL_KEY = "email";
    public static final String EXTRA_SOCIAL_DATA_KEY = "extraSocialData";
    /**
     * These request codes, and INTRO_REQUEST_CODE, are told apart in onRequestPermissionsResult,
     * so they must stay distinct.
     */
    private static final int MY_PERMISSIONS_REQUEST_CONTACTS = 10;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 11;
    public static final int INTRO_REQUEST_CODE = 1;

    /**
     * Starts as an empty instance and is replaced only when the intent carries
     * EXTRA_SOCIAL_DATA_KEY; it is sent with the create request and checked again after success
     * for the Facebook branch.
     */
    private SocialNetworkData socialNetworkData = new SocialNetworkData();
    private NewPlanActionBar actionBar;
    private Button confirmButton;
    private ImageView photoImageView;
    private EditText firstNameBox;
    private EditText emailBox;
    private EditText passwordBox;
    private EditText lastNameBox;
    private EditText phoneBox;
    /**
     * Null until the create-account success result arrives; the upload and update receivers read
     * it afterwards.
     */
    private CannonballUserData userData;
    private TelephonyManager telephonyManager;
    private TextView termsOfService;
    private CheckBox termsOfServiceCheckBox;
    private Button addPhotoButton;

    /**
     * Holds the result receivers; it is attached here and detached in onDestroy.
     */
    private ActivityState state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration);

        state = new ActivityState();
        // Attaching must happen before any request is sent, or early results would have no
        // receiver to reach.
        state.attach(this);

        initViews();
        initListeners();
        // The order of prefills decides which value wins. Intent extras are written first, the
        // contacts profile name then overwrites the name boxes, and the device account then
        // fills the email box only when it is still empty.
        processIntent();

        // The contacts profile is only read on Jelly Bean and later; on older versions the name
        // boxes keep only the intent values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, only a toast is shown and no request is made, so the
                // name prefill is skipped for this launch.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                    Toast.makeText(this, "Please allow the use of your contact information in this app", Toast.LENGTH_LONG).show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            MY_PERMISSIONS_REQUEST_CONTACTS);
                }
            } else {
                getContactInformation();
            }
        }

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        Account[] accounts = AccountManager.get(this).getAccounts();
        // Only the first device account is looked at, and only when the email box is still
        // empty. Its name is used only when it is an email address.
        if (accounts.length > 0 && emailBox.getText().length() == 0) {
            // A non-email account name leaves the empty string, so the box stays empty rather than
            // showing something like a plain username.
            String currentEmailOfDevice = "";
            Account account = accounts[0];
            if (emailPattern.matcher(account.name).matches()) {
                currentEmailOfDevice = account.name;
            }
            emailBox.setText(currentEmailOfDevice);
        }
    }

    private void initViews() {
        firstNameBox = (EditText) findViewById(R.id.registration_firstname);
        lastNameBox = (EditText) findViewById(R.id.registration_lastname);
        emailBox = (EditText) findViewById(R.id.registration_email);
        passwordBox = (EditText) findViewById(R.id.registration_password);
        phoneBox = (EditText) findViewById(R.id.registration_phone);
        actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
        termsOfServiceCheckBox = (CheckBox) findViewById(R.id.terms_of_service_checkbox);
        addPhotoButton = (Button) findViewById(R.id.registration_add_photo_button);
        photoImageView = (ImageView) findViewById(R.id.registration_profile_photo);
        termsOfService = (TextView) findViewById(R.id.terms_of_service_text);
        confirmButton = (Button) findViewById(R.id.new_account_confirm_button);

        initFonts();

        actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
        actionBar.setTitle(getString(R.string.registration_instructions));



        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Make the trailing part of the terms of service text a colored, clickable link
        SpannableString spannable = new SpannableString(getString(R.string.registration_terms_of_service_text));
        // The resource start must not exceed the string's length, or setSpan throws; the span
        // always runs to the end of the text.
        int spanStart = getResources().getInteger(R.integer.terms_of_service_span_start);
        int spanStop = spannable.length();
        spannable.setSpan(new ClickableSpanWhithoutUnderline(), spanStart, spanStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.terms_of_service_color)), spanStart, spanStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsOfService.setText(spannable);

        MovementMethod m = termsOfService.getMovementMethod();
        // A ClickableSpan only receives taps when the view uses LinkMovementMethod, so it is
        // installed unless already present or links are disabled.
        if ((m == null || !(m instanceof LinkMovementMethod)) && termsOfService.getLinksClickable()) {
            termsOfService.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initFonts() {
        Typeface robotoRegular = FontUtil.getRobotoRegular(this);
        firstNameBox.setTypeface(robotoRegular);
        lastNameBox.setTypeface(robotoRegular);
        emailBox.setTypeface(robotoRegular);
        passwordBox.setTypeface(robotoRegular);
        addPhotoButton.setTypeface(robotoRegular);
        termsOfService.setTypeface(robotoRegular);
        ((TextView) findViewById(R.id.add_profile_text)).setTypeface(robotoRegular);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the receivers drops their references to this destroyed activity, so late
        // service results are not delivered to it.
        state.detach();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case CREATE_ACCOUNT_DIALOG_ID:
                // Cancelling the dialog stops HttpService, which abandons the upload or update in
                // progress.
                result = DialogUtil.createCancelableProgressDialog(RegistrationActivity.this, R.string.loading_dialog_text, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Intent intent = new Intent(RegistrationActivity.this, HttpService.class);
                        stopService(intent);
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Handles a request code not raised in this class; on grant all phone calendars are
            // switched on.
            case INTRO_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CalendarUtil.turnOnAllCalendarsOnPhone(this, null);
                } else {
                    Toast.makeText(this, "Your calendar won't be used", Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSIONS_REQUEST_CONTACTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContactInformation();
                } else {
                    Toast.makeText(this, "Your contact won't be used", Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSIONS_REQUEST_CAMERA:
                // Only the first result, the camera grant, is checked, matching the order the two
                // permissions were requested in.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openMediaDialog();
                } else {
                    Toast.makeText(this, "Your camera won't be used", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * Reads the device owner's profile row and splits its display name on single spaces: "Mary Ann
     * Smith" gives first name "Mary" and last name "Ann", while the third word is dropped.
     */
    private void getContactInformation() {
        Cursor cursor =
                this.getContentResolver().query(
                        ContactsContract.Profile.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.moveToFirst();
            int position = cursor.getPosition();
            // Only a profile with exactly one row is used; an empty cursor leaves both boxes
            // untouched.
            if (count == 1 && position == 0) {
                String columnValue = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
                if (columnValue != null && !columnValue.equals("")) {
                    // A name made only of spaces, such as " ", splits to an empty array, so this
                    // guard prevents an index error.
                    if (columnValue.split(" ").length > 0) {
                        firstNameBox.setText(columnValue.split(" ")[0]);
                        if (columnValue.split(" ").length > 1) {
                            lastNameBox.setText(columnValue.split(" ")[1]);
                        }
                    }
                }
            }
            // The cursor is closed on every path that opened it.
            cursor.close();
        }
    }

    /**
     * Copies any of the four known extras into the form; missing keys leave the box or the default
     * social data as they were.
     */
    private void processIntent() {
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey(EXTRA_NAME_KEY)) {
                firstNameBox.setText(bundle.getString(EXTRA_NAME_KEY));
            }

            if (bundle.containsKey(EXTRA_LAST_NAME_KEY)) {
                lastNameBox.setText(bundle.getString(EXTRA_LAST_NAME_KEY));
            }

            if (bundle.containsKey(EXTRA_EMAIL_KEY)) {
                emailBox.setText(bundle.getString(EXTRA_EMAIL_KEY));
            }

            if (bundle.containsKey(EXTRA_SOCIAL_DATA_KEY)) {
                socialNetworkData = (SocialNetworkData) bundle.get(EXTRA_SOCIAL_DATA_KEY);
            }
        }
    }

    private void initListeners() {

        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The media dialog needs both camera and storage access already granted.
                if ((ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    openMediaDialog();
                } else {
                    // The system request is only made when no rationale is due for either
                    // permission; otherwise a toast asks the user to grant it.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(RegistrationActivity.this,
                            Manifest.permission.CAMERA) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(RegistrationActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(RegistrationActivity.this,
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    } else {
                        Toast.makeText(RegistrationActivity.this, "Please allow the use of your camera in this app", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        actionBar.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden first so toasts and dialogs that follow are not covered.
                imm.hideSoftInputFromWindow(phoneBox.getWindowToken(), 0);
                // Nothing is validated or sent until the terms box is ticked.
                if (termsOfServiceCheckBox.isChecked()) {
                    onRegistrationButtonClick();
                } else {
                    Toast.makeText(RegistrationActivity.this, R.string.invalid_mail_terms, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Both dialog listeners dismiss the chooser before starting the inherited camera or gallery
     * flow.
     */
    final DialogInterface.OnClickListener cameraClickListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startCamera();
                }
            };

    final DialogInterface.OnClickListener galleryClickListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startGallery();
                }
            };

    private class ClickableSpanWhithoutUnderline extends ClickableSpan {
        /**
         * The empty body skips ClickableSpan's default styling, which would underline the text and
         * apply the link color, so only the ForegroundColorSpan color shows.
         */
        @Override
        public void updateDrawState(final TextPaint textPaint) {

        }

        @Override
        public void onClick(View widget) {

            // Opens the terms page in whatever app handles the URI.
            String stringUri = getString(R.string.term_of_service_link_uri);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringUri));
            startActivity(browserIntent);
        }
    }

    /**
     * The keyboard is hidden before the camera/gallery chooser opens so the dialog is not covered.
     */
    private void openMediaDialog() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailBox.getWindowToken(), 0);
        DialogUtil.showTwoButtonsDialog(this, getString(R.string.profile_change_avatar_dialog_title),
                getString(R.string.profile_change_avatar_dialog_message),
                getString(R.string.profile_change_avatar_dialog_camera_button),
                getString(R.string.profile_change_avatar_dialog_gallery_button),
                cameraClickListener,
                galleryClickListener);
    }


    /**
     * Accepts exactly ten ASCII digits: "5551234567" passes, while "555-123-4567" (twelve
     * characters) and a nine-digit number fail.
     */
    private boolean isPhoneNumberValid(String enteredPhoneNumber) {
        if (enteredPhoneNumber.length() == 10 &&
                enteredPhoneNumber.matches("^[0-9]+$"))
            return true;
        return false;
    }

    /**
     * Checks run in a fixed order, each showing its own message and stopping at the first failure:
     * the four required boxes, then the optional phone, then trimmed values, then email format,
     * before the request is sent.
     */
    public void onRegistrationButtonClick() {
        final String firstName = firstNameBox.getText().toString().trim();
        final String lastName = lastNameBox.getText().toString().trim();
        final String email = emailBox.getText().toString().trim();
        final String password = passwordBox.getText().toString().trim();
        String phone = "";
        String developerId = "";
        try {
            // This test uses the untrimmed text, so a box holding only spaces passes here and is
            // caught by validateField on the trimmed value below.
            if (emailBox.getText().toString() != null && !emailBox.getText().toString().equals("") &&
                    firstNameBox.getText().toString() != null && !firstNameBox.getText().toString().equals("") &&
                    lastNameBox.getText().toString() != null && !lastNameBox.getText().toString().equals("") &&
                    passwordBox.getText().toString() != null && !passwordBox.getText().toString().equals("")) {
                // The phone box is optional; only a non-empty value must pass isPhoneNumberValid.
                if (!phoneBox.getText().toString().isEmpty() && !isPhoneNumberValid(phoneBox.getText().toString())) {
                    Toast.makeText(this, R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Each failing validateField shows its toast and throws, which jumps to the
                    // catch below and skips the request.
                    validateField(firstName, R.string.registration_first_name_is_not_set_toast);
                    validateField(lastName, R.string.registration_last_name_is_not_set_toast);
                    validateField(email, R.string.registration_email_is_not_set_toast);
                    validateField(password, R.string.registration_pass_is_not_set_toast);


                    final CreateAccountCommand.CreateAccountCommandData data =
                            new CreateAccountCommand.CreateAccountCommandData(firstName, lastName,
                                    email, password, phone, socialNetworkData, developerId);
                    if (isEmailValid(email)) {
                        createAccountRequest(data);
                    } else {
                        Toast.makeText(this, R.string.invalid_mail_toast, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            } else {
                Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (RuntimeException e) {
            LogUtil.log(this, TAG, "Validation exception");
        }
    }

    private boolean isEmailValid(String email) {
        Pattern pattern = android.util.Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();

    }

    /**
     * Loads the attached file asynchronously and sets the bitmap only when loading completes; a
     * failed or cancelled load leaves the current image.
     */
    @Override
    protected void showImagePreview() {
        File imageFile = getAttachedImageFile();
        if (imageFile != null && photoImageView != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.loadImage("file:///" + imageFile.getAbsolutePath(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String arg0, View arg1) {
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1, final Bitmap bitmap) {
                    photoImageView.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {
                }
            });
        }
    }

    /**
     * Null or empty values show the given toast and throw, so callers must catch the exception to
     * stop processing.
     */
    private void validateField(String fieldValue, int warnigMessageStringId) {
        if (fieldValue == null || fieldValue.contentEquals("")) {
            UiUtil.showToast(this, warnigMessageStringId);
            throw new RuntimeException("Validation exception");
        }
    }

    /**
     * Final step of every successful path, reached either directly after create or after the
     * account update.
     */
    public void startIviteFirendsActivity() {
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the welcome screen starts and
        // reads it.
        settings.edit().putBoolean("fromRegister", true).commit();

        Intent intent = new Intent(this, WelcomeScreen.class);
        intent.setAction("ACTION_REGISTRATION");
        // The result is set before finish so the calling activity receives RESULT_OK.
        setResult(RESULT_OK);

        startActivity(intent);
        finish();
    }

    private void createAccountRequest(CreateAccountCommand.CreateAccountCommandData requestData) {
        CreateAccountCommand command = new CreateAccountCommand(requestData, this);
        // The result arrives on state.createAccountReceiver, handled by CreateAccountReceiver.
        HttpService.request(this, state.createAccountReceiver, command);
    }

    /**
     * Keeps the three receivers apart from the activity so they can be pointed at an activity
     * instance with attach and released with detach.
     */
    private static class ActivityState {
        public DetachableResultReceiver createAccountReceiver;
        public DetachableResultReceiver uploadMessageImageReceiver;
        public DetachableResultReceiver accountUpdateReceiver;

        public ActivityState() {
            // The Handler is created on the thread that builds ActivityState (the main thread in
            // onCreate), so results are delivered there.
            Handler handler = new Handler();
            createAccountReceiver = new DetachableResultReceiver(handler);
            uploadMessageImageReceiver = new DetachableResultReceiver(handler);
            accountUpdateReceiver = new DetachableResultReceiver(handler);
        }

        public void attach(RegistrationActivity activity) {
            // The receivers are inner classes, so each holds a reference to the given activity
            // until detach clears it.
            createAccountReceiver.setReceiver(activity.new CreateAccountReceiver());
            uploadMessageImageReceiver.setReceiver(activity.new UploadMessageImageReceiver());
            accountUpdateReceiver.setReceiver(activity.new AccountUpdateReceiver());
        }

        public void detach() {
            createAccountReceiver.clearReceiver();
            uploadMessageImageReceiver.clearReceiver();
            accountUpdateReceiver.clearReceiver();
        }
    }

    // Result codes: 0 = started, 1 = finished with error, 2 = finished with success
    private class CreateAccountReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    // Creation shows the inline progress bar, not the dialog used by the later
                    // steps.
                    setProgressBar(true);
                    break;
                case 1:
                    setProgressBar(false);
                    final String message = (String) resultData.getSerializable(Intent.EXTRA_TEXT);
                    final int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    // Error code 1 carrying a message is a server reply: "Duplicate Email" gets an
                    // alert with a localized text, and any other message is shown as is. All other
                    // codes go to TransportErrorUtil.
                    if (errorCode == 1 && message != null) {
                        if (message.equals("Duplicate Email")) {
                            UiUtil.showSimpleAlertDialog(RegistrationActivity.this, null, getString(R.string.duplicate_email));
                        } else {
                            UiUtil.showToast(RegistrationActivity.this, message, true);
                        }
                    } else {
                        TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), message, RegistrationActivity.this);
                    }
                    break;
                case 2: {
                    // Stores the returned user before anything else, because the upload and update
                    // receivers read this field.
                    userData = (CannonballUserData) resultData.getSerializable("EXTRA_RESULT");
                    LoginManager.storeLoginData(userData);
                    CalendarUtil.turnOnAllCalendersOnPhonePermission(RegistrationActivity.this, null);
                    File attachedImageFile = getAttachedImageFile();
                    // A missing or zero-length attached file counts as no photo and finishes
                    // registration at once; otherwise the upload chain takes over.
                    if (attachedImageFile == null || attachedImageFile.length() <= 0) {
                        startIviteFirendsActivity();
                    } else {
                        saveImage(attachedImageFile);
                    }

                    // The Facebook sign-up analytics and Intercom registration run only when the
                    // social data is of Facebook type and carries an OAuth token.
                    if (socialNetworkData.getRegistrationType() == SocialNetworkData.RegistrationType.FACEBOOK
                            && socialNetworkData.getSocialOAuthToken() != null) {
                        GoogleAnalytics.notifyGoogleAnalyticsFacebookSignUp(RegistrationActivity.this);
                        Intercom.client().registerIdentifiedUser(new Registration().withEmail(userData.getEmail()));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Middle step of the photo chain: on success it puts the returned photo value into userData
     * and starts the account update.
     */
    private class UploadMessageImageReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    showDialog(CREATE_ACCOUNT_DIALOG_ID);
                    break;
                case 1:
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), RegistrationActivity.this);
                    // The progress dialog shown at start is dismissed on error, ending the chain
                    // without an account update.
                    dismissDialog(CREATE_ACCOUNT_DIALOG_ID);
                    break;
                case 2:
                    String result = (String) resultData.getSerializable("EXTRA_RESULT");
                    userData.setPhoto(result);
                    updateAccount(userData);
                    break;
            }
        }
    }

    /**
     * The uuid and token are copied from the field into the passed object; when the field itself
     * is passed, as here, the values stay the same.
     */
    private void updateAccount(CannonballUserData userData) {
        userData.setUuid(this.userData.getUuid());
        userData.setToken(this.userData.getToken());
        // The result arrives on state.accountUpdateReceiver.
        HttpService.request(this, state.accountUpdateReceiver, new AccountUpdateCommand(this, userData));
    }

    private void saveImage(File file) {
        UploadProfileImageCommand command = new UploadProfileImageCommand(file);
        // The result arrives on state.uploadMessageImageReceiver.
        HttpService.request(this, state.uploadMessageImageReceiver, command);
    }

    /**
     * Last step of the photo chain; the progress dialog stays open from upload start until this
     * step ends.
     */
    private class AccountUpdateReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    showDialog(CREATE_ACCOUNT_DIALOG_ID);
                    break;
                case 1:
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), RegistrationActivity.this);
                    dismissDialog(CREATE_ACCOUNT_DIALOG_ID);
                    break;
                case 2:
                    dismissDialog(CREATE_ACCOUNT_DIALOG_ID);
                    // The login is stored again so the saved data includes the uploaded photo.
                    LoginManager.storeLoginData(userData);
                    UiUtil.showToast(RegistrationActivity.this, R.string.registration_success_toast, true);
                    startIviteFirendsActivity();
                    break;
            }
        }
    }

    /**
     * Toggles the inline progress layout; GONE rather than INVISIBLE frees its space when hidden.
     */
    public void setProgressBar(boolean value) {
        findViewById(R.id.registration_progress_bar_layout).setVisibility(value ? View.VISIBLE : View.GONE);
    }
}

/*
 * Builds a check-in post from a chosen location, an optional message and an optional photo, then
 * sends it to the server as a chain of HTTP commands run by HttpService. Pressing check-in either
 * uploads the attached photo to Amazon S3 first through UploadImageAsyncTask, or goes straight to
 * checkIn. checkIn posts the activity, whose receiver posts the plan, whose receiver posts the
 * photo URL, the message or both; the last step opens EventViewActivity and finishes. Every step
 * reads and writes one ActivityState, which onRetainCustomNonConfigurationInstance hands to the
 * next instance on rotation and attach/detach rebind, while location, privacy and image file also
 * travel in the saved-instance Bundle.
 */
package com.ixvefen;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvefen.analytic.AnalyticFragmentActivity;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballActivity;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.LocationData;
import com.ixvefen.data.MessageData;
import com.ixvefen.map.MapFragment;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.PostActivityCommand;
import com.ixvefen.task.apiv2.PostPlanMediaCommand;
import com.ixvefen.task.apiv2.PostPlanMessageCommand;
import com.ixvefen.task.apiv2.PostPlansCommand;
import com.ixvefen.util.AmazonS3Util;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.Settings;
import com.ixvefen.util.StorageUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.io.File;

public class CheckInActivity extends AnalyticFragmentActivity {
    private static final String TAG = CheckInActivity.class.getSimpleName();
    
    /**
     * Request codes only need to differ from each other so onActivityResult can tell the camera,
     * gallery and place results apart.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3;
    private static final int REQUEST_CODE_SELECT_PLACE = 1;
    private static final int PHOTO_GALLERY_REQUEST_CODE = 2;

    public static final String EXTRA_ON_RESULT = "START_ON_RESULT";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; STATE_SHARED holds the
     * isPrivate flag.
     */
    private static final String STATE_SELECTED_LOCATION = "STATE_SELECTED_LOCATION";
    private static final String STATE_SHARED = "STATE_SHARED";
    private static final String STATE_ATTACHED_IMAGE_FILE = "STATE_ATTACHED_IMAGE_FILE";

    // views
    private NewPlanActionBar actionBar;
    private ImageButton photoImageView;
    private EditText messageEditText;
    private Switch modeButton;
    private TextView modeTextView;
    private Button checkInButton;
    private MapFragment fragment;
    private Dialog progressDialog;
    private Switch fbButton;
    private Switch fsButton;
    private Switch twButton;
    
    // state
    private ActivityState state;

    /**
     * Working state kept across a rotation: the plan being built, the four HTTP result receivers
     * and the two image tasks. attach() and detach() rebind all of them to one CheckInActivity
     * instance, so callbacks only reach an activity that has not been destroyed.
     */
    private static class ActivityState {

        // plan data
        public EventData eventData;
        /**
         * Must be non-null by the time checkIn runs, which reads its coordinates and vid.
         */
        public LocationData selectedLocation;
        public CannonballActivity cbActivity;
        /**
         * Inverse of modeButton: checked means public, so isPrivate is !isChecked everywhere it is
         * set.
         */
        public boolean isPrivate;

        // result receivers
        public DetachableResultReceiver postPlanReceiver;
        /**
         * One receiver per HTTP command in the chain, each routed to its own inner Receiver class
         * by attach().
         */
        public DetachableResultReceiver postActivityReceiver;
        public DetachableResultReceiver postPlanMessageReceiver;
        public DetachableResultReceiver postPlanMeidaReceiver;

        // image
        public boolean imageFromCamera;
        public File attachedImageFile;
        public UploadImageAsyncTask uploadImageATask;
        public ViewPhotoAsyncTask viewPhotoAsyncTask;

        /**
         * Seeded from the saved settings keys, then changed only by the three share switches;
         * checkIn copies them onto eventData.
         */
        public boolean shareFacebook;
        public boolean shareFoursquare;
        public boolean shareTwitter;
        
        /**
         * The Handler is bound to the thread that builds the state, which is the main thread
         * inside onCreate, so the result receivers deliver their callbacks on the UI thread.
         */
        public ActivityState() {
            eventData = new EventData();
            eventData.setAuthor(LoginManager.getInstance().getCurrentUserData());
            cbActivity = new CannonballActivity();
            isPrivate = true;
            Handler handler = new Handler();
            postPlanReceiver = new DetachableResultReceiver(handler);
            postActivityReceiver = new DetachableResultReceiver(handler);
            postPlanMessageReceiver = new DetachableResultReceiver(handler);
            postPlanMeidaReceiver = new DetachableResultReceiver(handler);

            Settings settings = App.getAppSettings();

            shareFacebook = settings.getBoolean("share_fb", false);
            shareFoursquare = settings.getBoolean("share_fs", false);
            shareTwitter = settings.getBoolean("share_tw", false);
        }

        /**
         * Builds fresh inner receiver objects tied to the given activity, so a retained state
         * reports into the new instance after rotation; tasks are rebound only if one was started.
         */
        public void attach(CheckInActivity activity) {
            postPlanReceiver.setReceiver(activity.new PostPlanReceiver());
            postActivityReceiver.setReceiver(activity.new PostActivityReceiver());
            postPlanMessageReceiver.setReceiver(activity.new PostPlanMessageReceiver());
            postPlanMeidaReceiver.setReceiver(activity.new PostPlanMediaReceiver());
            if(uploadImageATask != null) {
                uploadImageATask.attach(activity);
            }
            if(viewPhotoAsyncTask != null) {
                viewPhotoAsyncTask.attach(activity);
            }
        }
        
        /**
         * Called from onDestroy. Results that arrive after this reach no activity until a recreated
         * screen attaches; until then the tasks' onPostExecute sees a null activity and does nothing.
         */
        public void detach() {
            postPlanMeidaReceiver.clearReceiver();
            postPlanReceiver.clearReceiver();
            postActivityReceiver.clearReceiver();
            postPlanMessageReceiver.clearReceiver();
            if(uploadImageATask != null) {
                uploadImageATask.detach();
            }
            if(viewPhotoAsyncTask != null) {
                viewPhotoAsyncTask.detach();
            }
        }
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkin);

        // init state, or take the one a rotated screen left with its check-in running
        state = (ActivityState) getLastCustomNonConfigurationInstance();
        // Null on a first launch and after process death; only a configuration change hands back
        // the previous state.
        if (state == null) {
            state = new ActivityState();
        }
        // Attached before any view or command work so results already in flight reach this
        // instance.
        state.attach(this);

        // restore saved state or read the location from the intent
        if (savedInstanceState != null) {
            // Bundle values overwrite the retained ones; after process death the Bundle is their
            // only source, since the state was just created with defaults.
            state.selectedLocation = (LocationData)savedInstanceState
                    .getSerializable(STATE_SELECTED_LOCATION);
            state.isPrivate = savedInstanceState.getBoolean(STATE_SHARED);
            state.attachedImageFile = (File)savedInstanceState.getSerializable(STATE_ATTACHED_IMAGE_FILE);
            LogUtil.log(this, "LOCATION CHECK", "LOCATION = " + state.selectedLocation.toString());
        } else {
            // First launch: the caller must supply the location under EXTRA_LOCATION.
            state.selectedLocation = (LocationData)getIntent().getSerializableExtra(
                    "EXTRA_LOCATION");
            LogUtil.log(this, "LOCATION CHECK", "LOCATION = " + state.selectedLocation.toString());
        }
        // Only stores the location; initViews is what moves the map to it.
        setLocation(state.selectedLocation);

        // Order matters: initViews reads state and assigns the view fields that initListeners and
        // setFonts then use.
        initActionBar();
        initViews();
        initListeners();
        setFonts();
    }

    private void initActionBar() {
        actionBar = (NewPlanActionBar)findViewById(R.id.checkin_actionbar);
        actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
        actionBar.setTitle(getString(R.string.checkin_text));
        actionBar.setLeftButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves without posting anything and without setting a result.
                finish();
            }
        });
    }

    private void initViews() {
        photoImageView = (ImageButton)findViewById(R.id.checkin_photo_image);
        messageEditText = (EditText)findViewById(R.id.checkin_message_edit);
        
        // On API 14 and above the four switches from the layout are hidden and replaced by Switch
        // widgets built here; the hidden ones are INVISIBLE rather than GONE, so they still take
        // layout space and can serve as RIGHT_OF/LEFT_OF anchors.
        if(Build.VERSION.SDK_INT >= 14 ) {
            RelativeLayout mainRelativeLayout = (RelativeLayout)findViewById(R.id.checkin_buttons_layout);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            
            // hide the layout switches
            findViewById(R.id.checkin_mode_switch).setVisibility(View.INVISIBLE);
            findViewById(R.id.checkin_foursquare_switch).setVisibility(View.INVISIBLE);
            findViewById(R.id.checkin_facebook_switch).setVisibility(View.INVISIBLE);
            findViewById(R.id.checkin_twitter_switch).setVisibility(View.INVISIBLE);
            
            modeButton =  new Switch(this);
            fbButton = new Switch(this);
            fsButton = new Switch(this);
            twButton = new Switch(this);

            modeButton.setTextOn(getString(R.string.settings_on));
            modeButton.setTextOff(getString(R.string.settings_off));
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.checkin_buttons_layout);
            modeButton.setLayoutParams(params);

            mainRelativeLayout.addView(modeButton);
          

            fbButton.setTextOn(getString(R.string.settings_on));
            fbButton.setTextOff(getString(R.string.settings_off));
            // Each added view gets its own LayoutParams instance; the previous one stays with
            // modeButton.
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.checkin_mode_switch);
            fbButton.setLayoutParams(params);
            
            mainRelativeLayout.addView(fbButton);
            
            fsButton.setTextOn(getString(R.string.settings_on));
            fsButton.setTextOff(getString(R.string.settings_off));
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The Foursquare switch sits left of the hidden Twitter switch, and the Facebook one
            // right of the hidden mode switch.
            params.addRule(RelativeLayout.LEFT_OF, R.id.checkin_twitter_switch);
            fsButton.setLayoutParams(params);
            
            mainRelativeLayout.addView(fsButton);
            
            twButton.setTextOn(getString(R.string.settings_on));
            twButton.setTextOff(getString(R.string.settings_off));
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.checkin_buttons_layout);
            twButton.setLayoutParams(params);
            
            mainRelativeLayout.addView(twButton);
            
        }
        modeTextView = (TextView)findViewById(R.id.checkin_mode_text);
        checkInButton = (Button)findViewById(R.id.checkin_button_checkin);
        fragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.checkin_map);
        // These checks happen before initListeners attaches the change listeners, so they don't
        // fire. The state read the same settings keys in its constructor, and keeps what the user
        // chose across a rotation.
        modeButton.setChecked(!state.isPrivate);
        fsButton.setChecked(state.shareFoursquare);
        fbButton.setChecked(state.shareFacebook);
        twButton.setChecked(state.shareTwitter);
        
        CannonballUserData user = LoginManager.getInstance().getCurrentUserData();
        // A share switch is disabled when CannonballUserData.isEnabled rejects the current user's
        // token for that network, though its checked state still comes from settings.
        fsButton.setEnabled(CannonballUserData.isEnabled(user.getFstoken()));
        fbButton.setEnabled(CannonballUserData.isEnabled(user.getFbtoken()));
        twButton.setEnabled(CannonballUserData.isEnabled(user.getTwtoken()));

        // Called by hand because the mode listener that normally updates this text is attached
        // later, in initListeners.
        setModeText(modeButton.isChecked());
        if(state.selectedLocation != null){
            // Centres the map on the location at zoom level 15.
            fragment.setLocationData(state.selectedLocation);
            fragment.moveCamera(state.selectedLocation.getGeoPoint(), 15.0F);
        }
    }

    private void initListeners() {
        final DialogInterface.OnClickListener cameraClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each choice closes the two-button dialog before launching the camera or gallery
                // intent.
                dialog.dismiss();
                startCamera();
            }
        };
        final DialogInterface.OnClickListener galleryClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startGallery();
            }
        };

        photoImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The photo button reuses the avatar dialog strings; its two buttons lead to
                // startCamera or startGallery, and the result arrives in onActivityResult.
                DialogUtil.showTwoButtonsDialog(CheckInActivity.this,
                        getString(R.string.profile_change_avatar_dialog_title),
                        getString(R.string.profile_change_avatar_dialog_message),
                        getString(R.string.profile_change_avatar_dialog_camera_button),
                        getString(R.string.profile_change_avatar_dialog_gallery_button),
                        cameraClickListener, galleryClickListener);
            }
        });
        
        checkInButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // An attached photo wins: it is uploaded and checkIn runs with the returned URL,
                // even if the message is empty. With no photo, a message with non-blank text
                // checks in with an empty image URL; a blank or whitespace-only one only shows a
                // toast.
                if (state.attachedImageFile != null) {
                    LogUtil.log(CheckInActivity.this, TAG, "scaleImage() call from click list.");
                    executeUploadImage(state.attachedImageFile);
                } else if(!TextUtils.isEmpty(messageEditText.getText().toString().trim())){
                    // An empty image URL makes PostPlanReceiver skip the media step and go to the
                    // message step.
                    checkIn("");
                } else {
                    UiUtil.showToast(CheckInActivity.this, R.string.checkin_empty_toast);
                }
            }
        });

        modeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the stored privacy flag and the label in step with the switch.
                state.isPrivate = !isChecked;
                setModeText(isChecked);
            }
        });

        fbButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // Share flags are only read when checkIn builds the event, so changes after that
              // have no effect on a post in flight.
              state.shareFacebook = isChecked;

            }
        });
            
        fsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              state.shareFoursquare = isChecked;
                
            }
        });

        twButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                state.shareTwitter = isChecked;
                
            }
        });
    }

    private void setFonts() {
        Typeface regularFont = FontUtil.getRobotoRegular(this);
        Typeface boldFont = FontUtil.getRobotoBold(this);
        messageEditText.setTypeface(regularFont);
        modeTextView.setTypeface(regularFont);
        checkInButton.setTypeface(boldFont);
    }

    /**
     * Checked (public) shows the public text, unchecked shows the private text.
     */
    private void setModeText(boolean isChecked) {
        modeTextView.setText(isChecked ? R.string.checkin_mode_public_text
                : R.string.checkin_mode_private_text);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds receivers and tasks so no callback touches this destroyed instance; the state
        // itself lives on if it was retained.
        state.detach();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the whole state, including running tasks and receivers, to the instance created
        // after a configuration change.
        return state;
    }

    /**
     * The task is kept in state so attach/detach can rebind it across rotation. On API 11 and
     * above AsyncTask.execute runs tasks one at a time, so the thread-pool executor is chosen
     * there to let it run alongside other tasks.
     */
    private void executeUploadImage(File file) {
        state.uploadImageATask = new UploadImageAsyncTask(this);
        if (Build.VERSION.SDK_INT >= 11) {
            state.uploadImageATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        } else {
            state.uploadImageATask.execute(file);
        }
    }

    /**
     * Same launch pattern as executeUploadImage, for the thumbnail shown in the photo button.
     */
    private void executeViewPhotoAsyncTask(File file) {
        state.viewPhotoAsyncTask = new ViewPhotoAsyncTask(this);
        if (Build.VERSION.SDK_INT >= 11) {
            state.viewPhotoAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        } else {
            state.viewPhotoAsyncTask.execute(file);
        }
    }

    /**
     * Fills eventData from the current state, then starts the first command of the chain. The
     * image URL is empty when no photo was uploaded.
     */
    private void checkIn(String imgUrl) {

        CannonballUserData userData = LoginManager.getInstance().getCurrentUserData();
        state.eventData.setActivity(getString(R.string.checkin_text));
        state.eventData.setAuthor(userData);
        state.eventData.setLocation(state.selectedLocation);
        state.eventData.setPrivate(state.isPrivate);

        state.eventData.setShareFacebook(state.shareFacebook);
        state.eventData.setShareFoursquare(state.shareFoursquare);
        state.eventData.setShareTwitter(state.shareTwitter);
        
        // Coordinates are stored as strings taken from the selected location.
        state.eventData.setXcoord(String.valueOf(state.selectedLocation.getXCoord()));
        state.eventData.setYcoord(String.valueOf(state.selectedLocation.getYCoord()));
        // This start date is replaced with a seconds-based value in PostActivityReceiver before
        // the plan is posted.
        state.eventData.setStartDate(DateFormatUtil.longToInt(System.currentTimeMillis()));
        state.eventData.setImg(imgUrl);
        // The location's vid must be a numeric string; Integer.parseInt throws
        // NumberFormatException otherwise.
        state.eventData.setVid(Integer.parseInt(state.selectedLocation.getVid()));

        String activityName = getString(R.string.checkin_text);
        PostActivityCommand postActivityCommand = new PostActivityCommand(this, activityName);
        Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", postActivityCommand);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.postActivityReceiver);
        // HttpService runs the command and reports progress, error or result through
        // postActivityReceiver.
        startService(intent);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SELECT_PLACE:
                if (resultCode == Activity.RESULT_OK) {
                    LocationData location = (LocationData)data
                            .getSerializableExtra("EXTRA_LOCATION");
                    // Only the stored location changes; the map is not moved here.
                    setLocation(location);
                }
                break;
            case PHOTO_GALLERY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri localUri = data.getData();
                    // When the content URI cannot be resolved to a file path, the toast is shown
                    // and any previously attached file stays as it was.
                    String realPath = StorageUtil.getRealPathFromURI(this, localUri);
                    if (realPath != null) {
                        state.attachedImageFile = new File(realPath);
                        state.imageFromCamera = false;
                        // Decodes a scaled thumbnail off the UI thread; the full file is scaled
                        // again for upload at check-in time.
                        executeViewPhotoAsyncTask(state.attachedImageFile);
                    } else {
                        UiUtil.showToast(this, R.string.attach_image_not_found);
                    }
                }
                break;
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                // The file was already chosen in startCamera and passed as EXTRA_OUTPUT, so the
                // result intent's data is not needed.
                if (resultCode == Activity.RESULT_OK) {
                    state.imageFromCamera = true;
                    executeViewPhotoAsyncTask(state.attachedImageFile);
                } else if (resultCode == 0) {
                    state.attachedImageFile = null;
                    state.imageFromCamera = false;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_SELECTED_LOCATION, state.selectedLocation);
        // isPrivate is stored boxed as a Boolean and read back with getBoolean in onCreate.
        outState.putSerializable(STATE_SHARED, state.isPrivate);
        outState.putSerializable(STATE_ATTACHED_IMAGE_FILE, state.attachedImageFile);
    }

    public void setLocation(LocationData location) {
        state.selectedLocation = location;
    }

    private void startGallery() {
        // Lets the user pick any image from external media; the returned content URI is resolved
        // to a path in onActivityResult.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, PHOTO_GALLERY_REQUEST_CODE);
    }

    private void startCamera() {
        // init intent camera
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output file is chosen before the camera starts and kept in state, which
        // onSaveInstanceState also saves, so it is known again when the result arrives even after
        // recreation.
        state.attachedImageFile = StorageUtil.getOutputMediaFile(this, 1);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(state.attachedImageFile));

        startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 is the only dialog this screen manages: the loading progress dialog.
        switch (id) {
            case 0:
                progressDialog = DialogUtil.createProgressDialog(this, R.string.loading_dialog_text);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }

    }

    private void showProgressDialog() {
        // showDialog creates the dialog through onCreateDialog on first use and reuses it
        // afterwards.
        showDialog(0);
    }

    private void dismissProgressDialog() {
        // progressDialog is set only by onCreateDialog, so the guard skips dismissDialog when the
        // dialog was never created or is not showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissDialog(0);
        }
    }

    /**
     * Scales and uploads the attached photo. As an inner class it also uses its creating activity
     * directly in onPreExecute and doInBackground, while onPostExecute goes only through the
     * attachable activity field.
     */
    public class UploadImageAsyncTask extends AsyncTask<File, Void, Message> {

        private CheckInActivity activity;

        public UploadImageAsyncTask(CheckInActivity activity) {
            attach(activity);
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Message doInBackground(File... params) {
            // The passed file appears only in the log line below; the file that is scaled and
            // uploaded is read from state.attachedImageFile.
            File scaledFile = params[0];
            Message msg = new Message();
            try {
               Resources resources = App.getContext().getResources();
                // Scales to the size and compression percent kept as integer resources before
                // uploading.
                File scaledFile1 = StorageUtil.scaleFile(state.attachedImageFile,
                        resources.getInteger(R.integer.upload_image_copmress_size),
                        resources.getInteger(R.integer.upload_image_copmress_percent),
                        CheckInActivity.this);
                
                LogUtil.log(CheckInActivity.this, TAG, "start execute uplod image");
                LogUtil.log(CheckInActivity.this, TAG, "scaledFile: " + scaledFile.getAbsolutePath());

                // On success obj holds the uploaded object's URL string, which
                // uploadImagePostExecute casts to String.
                msg.obj = AmazonS3Util.putObject(CheckInActivity.this, scaledFile1);
                msg.what = 0;
            } catch (Exception e) {
                LogUtil.log(CheckInActivity.this, TAG, "Problem while request", e);
                // Any failure in scaling or uploading ends as code 2, which only closes the
                // progress dialog.
                msg.what = 2;
            }
            return msg;
        }

        @Override
        protected void onPostExecute(Message msg) {
            // Null after detach, so a result that arrives while no activity is attached is
            // dropped.
            if(activity != null) {
                activity.uploadImagePostExecute(msg);
            }
        }

        public void attach(CheckInActivity activity) {
            this.activity = activity;
        }
        
        public void detach() {
            this.activity = null;
        }
    }

    /**
     * Code 0 continues the chain with the photo URL and leaves the progress dialog open; any other
     * code closes it and the user stays on this screen.
     */
    private void uploadImagePostExecute(Message msg) {
        switch (msg.what) {
            case 0:
                String img = (String)msg.obj;
                checkIn(img);
                break;

            default:
                dismissProgressDialog();
                break;
        }
    }

    /**
     * Decodes the chosen image scaled to the checkin_photo_size dimension so it fits the photo
     * button.
     */
    public class ViewPhotoAsyncTask extends AsyncTask<File, Void, Bitmap> {
        private CheckInActivity activity;

        public ViewPhotoAsyncTask(CheckInActivity activity) {
            attach(activity);
        }

        @Override
        protected Bitmap doInBackground(File... params) {
            Bitmap photo = StorageUtil.scaleBitmap(params[0],
                    getResources().getDimensionPixelSize(R.dimen.checkin_photo_size), activity);
            return photo;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if(activity != null) {
                activity.viewPhotoPostExecute(result);
            }
        }

        public void attach(CheckInActivity activity) {
            this.activity = activity;
        }
        
        public void detach() {
            this.activity = null;
        }
    }

    private void viewPhotoPostExecute(Bitmap result) {
        // Shows the scaled photo in the button the user tapped to attach it.
        photoImageView.setImageBitmap(result);
    }

    /**
     * Handles the plan post. On success it stores the server's event fields, then continues with
     * media if a photo URL exists, else with the message if one was typed, else opens the event
     * view.
     */
    private class PostPlanReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Codes as used by all four receivers: 0 shows progress, 1 closes it and hands
            // EXTRA_ERROR_CODE to TransportErrorUtil, 2 carries the result in EXTRA_RESULT.
            switch (resultCode) {
                case 0:
                    showProgressDialog();
                    break;
                case 1:
                    dismissProgressDialog();
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, CheckInActivity.this);
                    break;
                case 2:
                    EventData resultEvent = (EventData)resultData.getSerializable("EXTRA_RESULT");
                    // Must run first: the media and message commands below need the event id it
                    // copies in.
                    saveResults(resultEvent);
                    // This is the URL passed to checkIn; an empty string means no photo was
                    // uploaded.
                    String image = state.eventData.getImg();
                    if (!TextUtils.isEmpty(image)) {
                        startPostPlanMediaCommand(state.eventData.getEid(), image);
                    } else if (needToPostMessage()) {
                        startPostPlanMessageCommand(state.eventData.getEid());
                    } else {
                        dismissProgressDialog();
                        startEventViewAcitivty();
                    }
                    break;

            }

        }

    }

    /**
     * Copies only the server-assigned fields, keeping the author, location and flags already set
     * locally.
     */
    public void saveResults(EventData result) {
        state.eventData.setEid(result.getEid());
        state.eventData.setMembersList(result.getMembersList());
        state.eventData.setMessagesList(result.getMessagesList());
        state.eventData.setStatus(result.getStatus());
        state.eventData.setType(result.getType());
    }

    /**
     * Reads the text box when the command is sent, so edits made while earlier steps ran are
     * included.
     */
    private void startPostPlanMessageCommand(String upid) {
        MessageData messageData = new MessageData();
        messageData.setUpid(upid);
        messageData.setUuid(LoginManager.getInstance().getCurrentUserData().getUuid());
        String message = messageEditText.getText().toString();
        messageData.setMessage(message);
        PostPlanMessageCommand postPlanMessageCommand = new PostPlanMessageCommand(this,
                messageData);
        Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", postPlanMessageCommand);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.postPlanMessageReceiver);
        startService(intent);
    }

    /**
     * Handles the activity post. On success it sets the returned activity id on eventData and
     * posts the plan; a null result just closes the progress dialog.
     */
    private class PostActivityReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    showProgressDialog();
                    break;
                case 1:
                    dismissProgressDialog();
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, CheckInActivity.this);
                    break;
                case 2:
                    state.cbActivity = (CannonballActivity)resultData
                            .getSerializable("EXTRA_RESULT");
                    LogUtil.log(CheckInActivity.this, TAG, "Post activity receiver : status finished ");

                    Intent intent = new Intent(CheckInActivity.this, HttpService.class);
                    if (state.cbActivity != null) {
                        LogUtil.log(CheckInActivity.this, TAG,
                                "get cbActivity results " + state.cbActivity.getName());
                        // Start and end are both the current time in whole seconds, e.g.
                        // 12,345,678 ms becomes 12,345.
                        long currentTime = System.currentTimeMillis() / 1000;
                        state.eventData.setAid(state.cbActivity.getAid());
                        state.eventData.setStartDate(currentTime);
                        state.eventData.setEndDate(currentTime);
                        intent.putExtra("EXTRA_HTTP_COMMAND", new PostPlansCommand(
                                CheckInActivity.this,
                                state.eventData, true));
                        intent.putExtra("EXTRA_STATUS_RECEIVER", state.postPlanReceiver);
                        startService(intent);
                    } else {
                        // With no activity returned, the chain stops here and the user stays on
                        // this screen.
                        dismissProgressDialog();
                    }

                    break;

            }

        }

    }

    /**
     * True only when the text has non-whitespace content: "  hi " gives true, "   " gives false.
     */
    public boolean needToPostMessage() {
        String message = messageEditText.getText().toString();
        return message != null && !message.trim().equals("");
    }

    /**
     * Last step of every successful path. It opens the event view with the finished eventData and
     * closes this screen so Back does not return to the form.
     */
    private void startEventViewAcitivty() {
        Intent intent = new Intent(this, EventViewActivity.class);
        intent.putExtra("EXTRA_EVENT_DATA", state.eventData);
        intent.putExtra("EXTRA_ACTION", EventViewActivity.ACTION_VIEW_AFTER_ADD);
        intent.putExtra(EventViewActivity.IS_FB_BIRTHDAY, state.eventData.getFbBirthday());
        // Only camera output files are deleted; a gallery pick points at an existing image and is
        // left in place.
        if (state.imageFromCamera && (state.attachedImageFile != null)) {
            state.attachedImageFile.delete();
        }
        startActivity(intent);
        finish();
    }

    /**
     * Handles the photo post; on success the message step follows if one was typed, otherwise the
     * event view opens.
     */
    private class PostPlanMediaReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    showProgressDialog();
                    break;
                case 1:
                    dismissProgressDialog();
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, CheckInActivity.this);
                    break;
                case 2:
                    if (needToPostMessage()) {
                        startPostPlanMessageCommand(state.eventData.getEid());
                    } else {
                        dismissProgressDialog();
                        startEventViewAcitivty();
                    }
                    break;
            }
        }
    }

    /**
     * Handles the message post, the final command in the chain.
     */
    private class PostPlanMessageReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    showProgressDialog();
                    break;
                case 1:
                    dismissProgressDialog();
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, CheckInActivity.this);
                    break;
                case 2:
                    MessageData messageData = (MessageData)resultData
                            .getSerializable("EXTRA_RESULT");
                    // Adds the server's copy of the message so the event view shows it without
                    // another fetch.
                    state.eventData.addMessage(messageData);
                    dismissProgressDialog();
                    startEventViewAcitivty();
                    break;

            }
        }
    }

    /**
     * Posts the uploaded photo URL against the plan id; results go to PostPlanMediaReceiver.
     */
    private void startPostPlanMediaCommand(String upid, String url) {
        PostPlanMediaCommand postPlanMediaCommand = new PostPlanMediaCommand(this, upid,
                url, true);
        Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", postPlanMediaCommand);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.postPlanMeidaReceiver);
        startService(intent);
    }
}

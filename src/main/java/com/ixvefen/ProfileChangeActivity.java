/*
 * Lets the signed-in user edit their first name, last name, email and phone, and optionally
 * replace their profile photo, reusing the registration layout with the password, terms and
 * divider views hidden. The fields are filled from the current login data. Pressing update either
 * uploads an attached photo first or goes straight to validation and the account update request.
 * Requests run through HttpService and report progress, error and finished as codes 0, 1 and 2 to
 * two receivers kept in a State object, which onCreate attaches and onDestroy detaches. A finished
 * upload stores the returned URL and reruns the save path, and a finished account update stores
 * the returned user and hands it to a local profile command.
 */
package com.ixvefen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvefen.analytic.AnalyticFragmentActivity;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.fragment.dialog.FragmentDialogClickListener;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.AccountUpdateCommand;
import com.ixvefen.task.UpdateMyProfileDBCommand;
import com.ixvefen.task.UploadProfileImageCommand;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.StorageUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pkmmte.view.CircularImageView;

import java.io.File;
import java.util.regex.Pattern;

public class ProfileChangeActivity extends AnalyticFragmentActivity {
  /**
   * Holds the attached photo file, the camera flag and both result receivers; onCreate creates it
   * and restores the file path and camera flag from the saved bundle.
   */
  private State state;

  /**
   * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
   */
  private static final int PHOTO_GALLERY_REQUEST_CODE = 5;
  private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 6;

  /**
   * Current login data, read by setData to prefill the form and by updateAccount for the uuid and
   * token.
   */
  private CannonballUserData userData;
  /**
   * Filled in by saveUserInfo and by the upload receiver; one instance lives per activity
   * creation, so a photo URL set by an upload stays here for later saves.
   */
  private CannonballUserData updateUserData;

  private CircularImageView userImage;
  private Button changePhotoButton;
  private Button updateProfileButton;
  private EditText firstNameEditText;
  private EditText lastNameEditText;
  private EditText emailEditText;
  private EditText phoneEditText;
  private Dialog dialog;
  private NewPlanActionBar actionBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.registration);
    if (state == null) {
      state = new State();
    }
    if (savedInstanceState != null) {
      String attachedPath = savedInstanceState.getString("attachedImageFile");
      // The camera writes to the file chosen before it was launched, so that path must survive
      // recreation for a later camera result to preview and upload it.
      if (attachedPath != null) state.attachedImageFile = new File(attachedPath);
      state.imageFromCamera = savedInstanceState.getBoolean("imageFromCamera");
    }
    // Binds new receiver objects for this instance, so results arriving after recreation reach the
    // current views.
    state.attach(this);
    userData = LoginManager.getInstance().getCurrentUserData();
    // Starts empty; only the fields that saveUserInfo or the upload receiver set are sent.
    updateUserData = new CannonballUserData();
    initViews();
  }

  private void initViews() {
    findViews();
    hideUnused();
    setListeners();
    setData();
  }

  private void hideUnused() {
    findViewById(R.id.registration_password).setVisibility(View.GONE);
    findViewById(R.id.terms_of_service_layout).setVisibility(View.GONE);
    findViewById(R.id.dividerPassword).setVisibility(View.GONE);
  }

  private void findViews() {
    actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
    userImage = (CircularImageView) findViewById(R.id.registration_profile_photo);
    firstNameEditText = (EditText) findViewById(R.id.registration_firstname);
    lastNameEditText = (EditText) findViewById(R.id.registration_lastname);
    emailEditText = (EditText) findViewById(R.id.registration_email);
    phoneEditText = (EditText) findViewById(R.id.registration_phone);
    changePhotoButton = (Button) findViewById(R.id.registration_add_photo_button);
    updateProfileButton = (Button) findViewById(R.id.new_account_confirm_button);
    // The registration layout's confirm button is reused as the update button, so it is relabeled
    // and enabled here.
    updateProfileButton.setEnabled(true);
    updateProfileButton.setText(R.string.update_profile_button);

  }

  private void setListeners() {
    changePhotoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          DialogUtil.showTwoButtonsFragmentDialog(ProfileChangeActivity.this,
                  getString(R.string.profile_change_avatar_dialog_title), "",
                  getString(R.string.profile_change_avatar_dialog_message),
                  getString(R.string.profile_change_avatar_dialog_camera_button),
                  getString(R.string.profile_change_avatar_dialog_gallery_button),
                  new DialogCameraButtonClickListener(),
                  new DialogGalleryButtonClickListener());
      }
    });

    updateProfileButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With a photo attached, the upload goes first and its finished result calls saveUserInfo,
        // so one press saves both photo and details.
        if (state.attachedImageFile != null) {
          saveImage();
        } else {
          saveUserInfo();
        }
      }
    });

    actionBar.setLeftButtonListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  private void setData() {
    actionBar.setTitle(getString(R.string.profile_change_action_bar_title));
    // Null or empty stored values leave the field as the layout defines it.
    if (userData.getFirstName()!=null && !userData.getFirstName().equals(""))
      firstNameEditText.setText(userData.getFirstName());
    if (userData.getLastName()!=null && !userData.getLastName().equals(""))
      lastNameEditText.setText(userData.getLastName());
    if (userData.getEmail()!=null && !userData.getEmail().equals(""))
      emailEditText.setText(userData.getEmail());
    if (userData.getMobilenum()!=null && !"".equals(userData.getMobilenum()))
      phoneEditText.setText(userData.getMobilenum().substring(1));

    // The upload receiver shows and dismisses this dialog.
    dialog = DialogUtil.createProgressDialog(this, R.string.loading_dialog_text);
    // Loads the current photo asynchronously; the bitmap goes into userImage on completion, and a
    // failure only shows a toast.
    ImageLoader.getInstance().loadImage(userData.getPhoto(), new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String imageUri, View view) {

      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Toast.makeText(ProfileChangeActivity.this, "Problem loading image", Toast.LENGTH_LONG).show();
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        userImage.setImageBitmap(loadedImage);
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {

      }
    });
    actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The path is saved only when a file is attached; onCreate skips restoring it when the key is
    // absent.
    if (state.attachedImageFile != null) {
      outState.putString("attachedImageFile", state.attachedImageFile.getAbsolutePath());
    }
    outState.putBoolean("imageFromCamera", state.imageFromCamera);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clears the receivers so results that arrive after destruction do not reach this instance's
    // views.
    state.detach();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled;

    // Back reports RESULT_OK with an empty intent, while the action bar's left button finishes
    // without setting a result.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Intent intent = new Intent();
      setResult(RESULT_OK, intent);
      finish();
      handled = true;
    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Other request codes and results other than RESULT_OK are ignored.
    switch (requestCode) {
      case PHOTO_GALLERY_REQUEST_CODE: {
        if (resultCode == RESULT_OK) {
          Uri targetUri = data.getData();
          // The gallery URI is turned into a file path, and the camera flag is cleared so a
          // finished upload does not delete the user's gallery file.
          state.attachedImageFile = new File(StorageUtil.getRealPathFromURI(this, targetUri));
          state.imageFromCamera = false;
          showImagePreview();
        }
        break;
      }
      case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE: {
        // The file is not set here because startCamera already pointed attachedImageFile at the
        // capture output.
        if (resultCode == RESULT_OK) {
          state.imageFromCamera = true;
          showImagePreview();
        }
        break;
      }
    }
  }

  private void showImagePreview() {
    if (state.attachedImageFile != null) {
      ImageLoader.getInstance().loadImage("file:///" + state.attachedImageFile.getAbsolutePath(), new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
          Toast.makeText(ProfileChangeActivity.this, "Problem loading image", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          userImage.setImageBitmap(loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
      });
    }
  }

  private void startGallery() {
    try {
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      startActivityForResult(intent, PHOTO_GALLERY_REQUEST_CODE);
    } catch (Exception e) {
      Toast.makeText(getApplicationContext(), "Make sure you have an external memory card",
              Toast.LENGTH_LONG).show();
    }
  }

  private void startCamera() {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // 1 selects an image file
    state.attachedImageFile = StorageUtil.getOutputMediaFile(this, 1);
    // EXTRA_OUTPUT makes the camera app write the full image to this file rather than return it in
    // the result intent.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(state.attachedImageFile));
    startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
  }

  /**
   * First name, last name and email must each be non-blank, and the first blank one stops with its
   * own toast. Email format and phone are then both checked, so both toasts can appear, and the
   * update is sent only when both pass.
   */
  public void saveUserInfo() {
    String firstString = firstNameEditText.getText().toString();
    // Trimming applies only to the check; the value is stored as typed, so "  Ann " is sent with
    // its spaces.
    if (firstString != null && !firstString.trim().contentEquals("")) {
      updateUserData.setFirstName(firstString);
    } else {
      UiUtil.showToast(this, R.string.profile_change_info_first_empty_toast);
      return;
    }

    String lastString = lastNameEditText.getText().toString();
    if (lastString != null && !lastString.trim().contentEquals("")) {
      updateUserData.setLastName(lastString);
    } else {
      UiUtil.showToast(this, R.string.profile_change_info_last_empty_toast);
      return;
    }

    String emailString = emailEditText.getText().toString();
    if (emailString != null && !emailString.trim().contentEquals("")) {
      updateUserData.setEmail(emailString);
    } else {
        UiUtil.showToast(this, R.string.profile_change_info_email_empty_toast);
        return;
    }
    // Collects both format failures so each is reported before the request is skipped.
    boolean validInfo = true;

    if (!isEmailValid(updateUserData.getEmail())) {
      validInfo = false;
        Toast.makeText(this, R.string.invalid_mail_toast,
                     Toast.LENGTH_SHORT).show();
    }

    // The phone is stored in the update only when it is valid.
    if (phoneEditText.getText().toString() != null && isPhoneNumberValid(phoneEditText.getText().toString())) {
      updateUserData.setMobilenum(phoneEditText.getText().toString());
    } else {
      validInfo = false;
        Toast.makeText(this, R.string.invalid_phone_number, Toast.LENGTH_SHORT)
            .show();
    }

    if (validInfo) {
        updateAccount(updateUserData);
    }
  }

  private boolean isEmailValid(String email) {
    Pattern pattern = Patterns.EMAIL_ADDRESS;
    // matches() requires the whole string to fit Android's email pattern, not just a part of it.
    return pattern.matcher(email).matches();
  }

  private boolean isPhoneNumberValid(String phone) {
    // Exactly ten ASCII digits: "0123456789" passes, "123456789" fails on length and "012-345-678"
    // fails on the pattern.
    return phone.length() == 10 && phone.matches("^[0-9]+$");
  }

  private void updateAccount(CannonballUserData updateUserData) {
    // Copies the uuid and token from the current login so the update command addresses this
    // account.
    updateUserData.setUuid(userData.getUuid());
    updateUserData.setToken(userData.getToken());
    HttpService.request(
            this,
            state.accountUpdateReceiver,
            new AccountUpdateCommand(this, updateUserData));
  }

  private void saveImage() {
    // The click handler calls this only with a file attached; otherwise a toast explains that no
    // picture is set.
    if (state.attachedImageFile == null) {
      UiUtil.showToast(this, R.string.profile_change_picture_empty_toast);
    } else {
      // Progress and the returned URL come back through uploadMessageImageReceiver.
      HttpService.request(this, state.uploadMessageImageReceiver, new UploadProfileImageCommand(state.attachedImageFile));
    }
  }

  /**
   * The receivers are built once and share one Handler, so their callbacks run on the thread that
   * created the State.
   */
  private class State {
    public File attachedImageFile;
    //inner receivers:
    public DetachableResultReceiver uploadMessageImageReceiver;
    public DetachableResultReceiver accountUpdateReceiver;
    public boolean imageFromCamera;

    public State() {
      // A no-argument Handler binds to the current thread's Looper, which here is the thread
      // running onCreate.
      Handler lHandler = new Handler();
      uploadMessageImageReceiver = new DetachableResultReceiver(lHandler);
      accountUpdateReceiver = new DetachableResultReceiver(lHandler);
    }

    /**
     * activity.new creates receivers bound to the given activity, so their callbacks touch that
     * instance's fields.
     */
    public void attach(ProfileChangeActivity activity) {
      uploadMessageImageReceiver.setReceiver(activity.new UploadMessageImageReceiver());
      accountUpdateReceiver.setReceiver(activity.new AccountUpdateReceiver());
    }

    public void detach() {
      uploadMessageImageReceiver.clearReceiver();
      accountUpdateReceiver.clearReceiver();
    }
  }

  private class UploadMessageImageReceiver implements DetachableResultReceiver.Receiver {
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
      // 0 = running, 1 = error, 2 = finished
      switch (resultCode) {
        case 0: {
          // The dialog created in setData is shown while the upload runs.
          dialog.show();
          break;
        }
        case 1: {
          // The error code goes to TransportErrorUtil, and the dialog is dismissed so the form can
          // be used again.
          int resultErrorCode =
                  resultData.getInt("EXTRA_ERROR_CODE");
          TransportErrorUtil.processError(resultErrorCode, ProfileChangeActivity.this);
          dialog.dismiss();
          break;
        }
        case 2: {
          // The returned URL is stored before saveUserInfo runs; if validation then fails, the URL
          // stays in updateUserData while the attached file is cleared, so the next press goes
          // straight to saveUserInfo and still sends it.
          String url = (String) resultData.getSerializable("EXTRA_RESULT");
          updateUserData.setPhoto(url);
          saveUserInfo();
          // Only camera captures are deleted after upload, since a gallery pick points at the
          // user's own file.
          if (state.imageFromCamera)
            if (state.attachedImageFile != null) state.attachedImageFile.delete();
          state.attachedImageFile = null;
          dialog.dismiss();
          break;
        }
      }
    }
  }

  private class AccountUpdateReceiver implements DetachableResultReceiver.Receiver {
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
      // 0 = running, 1 = error, 2 = finished
      switch (resultCode)
      {
        case 0:
        {
          // Checks the tag first so repeated running results do not stack progress dialogs.
          if (!DialogUtil.isExistFragmentDialog(ProfileChangeActivity.this, "PROGRESS_DIALOG")) {
            DialogUtil.showProgressFragmentDialog(ProfileChangeActivity.this, R.string.loading_dialog_text, "PROGRESS_DIALOG");
          }
          break;
        }
        case 1:
        {
          int resultErrorCode =
              resultData.getInt("EXTRA_ERROR_CODE");
          TransportErrorUtil.processError(resultErrorCode, ProfileChangeActivity.this);
          // On error the tagged progress dialog is dismissed and TransportErrorUtil handles the
          // code.
          DialogUtil.dismissFragmentDialog(ProfileChangeActivity.this, "PROGRESS_DIALOG");
          break;
        }
        case 2:
        {
          if (DialogUtil.isExistFragmentDialog(ProfileChangeActivity.this, "PROGRESS_DIALOG")) {
            DialogUtil.dismissFragmentDialog(ProfileChangeActivity.this, "PROGRESS_DIALOG");
          }
            UiUtil.showToast(ProfileChangeActivity.this, R.string.profile_change_success_toast, true);
          // The returned user becomes the stored login data and goes to UpdateMyProfileDBCommand;
          // the null receiver means that command's result is not observed.
          CannonballUserData user = (CannonballUserData) resultData.getSerializable("EXTRA_RESULT");
          LoginManager.storeLoginData(user);
          HttpService.request(ProfileChangeActivity.this, null, new UpdateMyProfileDBCommand(user));
          // The preview is reloaded from the saved URL only when this update carried a photo.
          if (updateUserData.getPhoto() != null && !"".equals(updateUserData.getPhoto())) {
            ImageLoader.getInstance().loadImage(updateUserData.getPhoto(), new ImageLoadingListener() {
              @Override
              public void onLoadingStarted(String imageUri, View view) {

              }

              @Override
              public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Toast.makeText(ProfileChangeActivity.this, "Problem loading image", Toast.LENGTH_LONG).show();
              }

              @Override
              public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                userImage.setImageBitmap(loadedImage);
              }

              @Override
              public void onLoadingCancelled(String imageUri, View view) {
              }
            });
          }
          break;
        }
      }
    }
  }

  /**
   * Dismisses the chooser dialog before starting the camera, which sets the output file itself.
   */
  private class DialogCameraButtonClickListener extends FragmentDialogClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      startCamera();
    }
  }

  /**
   * Dismisses the chooser dialog before opening the gallery picker, whose result onActivityResult
   * handles.
   */
  private class DialogGalleryButtonClickListener extends FragmentDialogClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      startGallery();
    }
  }
}

package com.ixvefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.data.Stream;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.PostStreamCommand;
import com.ixvefen.util.AmazonS3Util;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.StorageUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.widget.PickSuggestedImage;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pkmmte.view.CircularImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *
 * @description: Create a Stream
 *
 */
public class CreateStreamsActivity extends Activity {

	private TextView mActionBarLeftButton;
	private TextView mActionBarRightButton;
	private CircularImageView mStreamImage;
	private EditText mStreamName;
	private PickSuggestedImage pickSuggestedImageLayout;
	
	protected static final int REQUEST_CODE_PHOTO_GALLERY = 100500;
    protected static final int REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY = 100501;
    protected File cameraImageFile;
    protected File galleryImageFile;
    protected boolean imageFromCamera = false;
    // True while galleryImageFile is the user's own photo picked from the gallery, which is never
    // written to or deleted.
    protected boolean galleryImageIsOriginal = false;
    protected String mImageUploaded = null;
    
    private ProgressDialog mDialog;
	
	private State mState;
	
	/**
	 * Keeps the upload task and the service result receiver together so attach() and detach() can
	 * bind them to the current activity or release it.
	 */
	private static class State {

        public UploadImageAsyncTask uploadMessageImageAsyncTask;
        public DetachableResultReceiver postStreamReceiver;
        
        public State() {
    		super();

            // The Handler binds to the thread that builds State, which is the main thread in
            // onCreate, so service results are delivered there.
            final Handler handler = new Handler();
            postStreamReceiver = new DetachableResultReceiver(handler);
    	}
        
        public void attach(CreateStreamsActivity activity) {
            // PostStreamReceiver is an inner class, so it is bound to the activity passed in
            // rather than the one that built State.
            postStreamReceiver.setReceiver(activity.new PostStreamReceiver());
            
        	if (uploadMessageImageAsyncTask != null) {
        		uploadMessageImageAsyncTask.attach(activity);
        		// An upload still running on a recreated screen shows its dialog there.
        		if (uploadMessageImageAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
        			activity.mDialog.show();
        		}
        	}
        }

        /**
         * Called from onDestroy so that a late service result or upload completion finds no
         * activity to update until a recreated screen attaches.
         */
        public void detach() {
            postStreamReceiver.clearReceiver();
            
            if (uploadMessageImageAsyncTask != null) {
        		uploadMessageImageAsyncTask.detach();
        	}
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_streams);
		
		initViews();
		initListeners();
		
		// Both files are set up front, so getAttachedImageFile() is null only if StorageUtil
		// returned null.
		cameraImageFile = StorageUtil.getOutputMediaFile(this, 1); //set the image file name
		galleryImageFile = StorageUtil.getOutputMediaFile(this, 1); //set the image file name
		// A screen recreated while the camera or gallery is open (a rotation) keeps the image.
		if (savedInstanceState != null) {
			cameraImageFile = (File) savedInstanceState.getSerializable("cameraImageFile");
			galleryImageFile = (File) savedInstanceState.getSerializable("galleryImageFile");
			imageFromCamera = savedInstanceState.getBoolean("imageFromCamera");
			galleryImageIsOriginal = savedInstanceState.getBoolean("galleryImageIsOriginal");
			showImagePreview();
		}
		
		// A rotation keeps the running upload and the stream post's receiver.
		mState = (State) getLastNonConfigurationInstance();
		if (mState == null) {
			mState = new State();
		}
		mState.attach(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mDialog.dismiss();
		mState.detach();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mState;
	}
	
	/**
	 * Init view using the xml template
	 */
	private void initViews() {
		mActionBarLeftButton = (TextView) findViewById(R.id.action_bar_left_button);
		mActionBarRightButton = (TextView) findViewById(R.id.action_bar_right_button);
		mStreamImage = (CircularImageView) findViewById(R.id.stream_image);
		mStreamName = (EditText) findViewById(R.id.stream_name);
		pickSuggestedImageLayout = (PickSuggestedImage) findViewById(R.id.suggested_image);
		pickSuggestedImageLayout.setParent(this);

		// Created once and dismissed at once so later code can call show() and dismiss() on the
		// same dialog without building it again.
		mDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
		mDialog.dismiss();
	}
	
	/**
	 * Init listeners when view is created
	 */
	private void initListeners() {
		mActionBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mActionBarRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveStream();
			}
		});
		
		mStreamImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(CreateStreamsActivity.this).create();
				alertDialog.setTitle(getString(R.string.profile_change_avatar_dialog_title));
				alertDialog.setMessage(getString(R.string.profile_change_avatar_dialog_message));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getString(R.string.profile_change_avatar_dialog_camera_button),
						new DialogInterface.OnClickListener() { 
				    public void onClick(DialogInterface dialog, int id) {
				    	startCamera();
				} });
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.profile_change_avatar_dialog_gallery_button),
						new DialogInterface.OnClickListener() { 
				    public void onClick(DialogInterface dialog, int id) {
				    	startGallery();
				} });
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
						getString(R.string.profile_change_avatar_dialog_suggested_button),
						new DialogInterface.OnClickListener() { 
				    public void onClick(DialogInterface dialog, int id) {
				    	startSuggestedImages();
				} });
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Save Stream when click save button
	 */
	private void saveStream() {
		String streamName = mStreamName.getText().toString();
		// The check needs a non-empty name and a non-null attached file. It does not check that an
		// image was actually picked or captured.
		if (streamName.length() > 0 && getAttachedImageFile() != null) {
			// mImageUploaded is set after the first successful upload, so saving again (for
			// example after a failed post) skips the upload and only posts the stream, unless
			// another image was chosen meanwhile.
			if (mImageUploaded == null) {
				uploadImage();
			} else {
				postStream(streamName, mImageUploaded);
			}
		} else {
			Toast.makeText(this, "Please, select an image and a name", Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Callback called when image picked for attachment or taken with a camera. Image taken
     * will passed as Uri (contentUri or fileUri) in data extra in onActivityResult. But it's
     * not always provided. In case of image picked from camera it's stored in cameraImageFile
     * By default it's stored on SD card but when there is no SD card, it's stored in internal
     * memory (and there is no way to get the URI of file saved in internal memory).
     * 
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The gallery result carries the picked image in data. The camera result is read from
        // cameraImageFile, which was passed as EXTRA_OUTPUT, so data is not used for it.
        switch (requestCode) {
        case REQUEST_CODE_PHOTO_GALLERY: {
            if (resultCode == Activity.RESULT_OK) {
                // From gallery

                Uri uri = data.getData();
                String filePath = StorageUtil.getRealPathFromURI(this, uri);
                // A content Uri that cannot be resolved to a file path leaves the previously
                // attached image unchanged.
                if (filePath != null) {
                    galleryImageFile = new File(filePath);
                    galleryImageIsOriginal = true;
                    imageFromCamera = false;
                    showImagePreview();
                } else {
                    UiUtil.showToast(this, R.string.attach_image_not_found);
                }
            }
            break;
        }

        case REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY: {
            if (resultCode == Activity.RESULT_OK) {
                imageFromCamera = true;
                showImagePreview();
            }
            break;
        }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("cameraImageFile", cameraImageFile);
        outState.putSerializable("galleryImageFile", galleryImageFile);
        outState.putBoolean("imageFromCamera", imageFromCamera);
        outState.putBoolean("galleryImageIsOriginal", galleryImageIsOriginal);
    }

    private void startCamera() {
        // The camera writes straight into this file. onActivityResult previews it from here, so it
        // must not be replaced before the result arrives.
        cameraImageFile = StorageUtil.getOutputMediaFile(this, 1); //set the image file name
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
        
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY); 
    }
    
    private void startGallery() {
    	try {

    		// Open media library
    		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    		startActivityForResult(intent, REQUEST_CODE_PHOTO_GALLERY);

    	} catch (Exception e) {        	        			
    		Toast.makeText(getApplicationContext(), "Make sure you have an external memory card", Toast.LENGTH_LONG ).show();
    	}
    }
    
    private void startSuggestedImages() {
    	String name = mStreamName.getText().toString();
    	
		// The stream name is the search term for suggested images, so an empty name is rejected.
		if (name.length() == 0) {
			Toast.makeText(this, "Please, give a name to your stream", Toast.LENGTH_LONG).show();
		} else {
			pickSuggestedImageLayout.searchForImages(name, "");
		}
    }
    
    /**
     * Return image file attached. It returns camera image file if the image came from the camera,
     * otherwise gallery image file.
     */
    protected File getAttachedImageFile() {
        // Only the flag selects between the two files. The source that was not chosen keeps its
        // file.
        final File imageFile = imageFromCamera ? cameraImageFile : galleryImageFile;
        return imageFile;
    }
    
    /**
     * Display image preview if there is one. A new image is uploaded again on the next save.
     */
    private void showImagePreview() {
        mImageUploaded = null;
        if (getAttachedImageFile() != null) {
        	ImageLoader.getInstance().displayImage("file:///"+getAttachedImageFile(), mStreamImage);
        }
    }
    
    private void uploadImage() {
    	mDialog.show();
    	
    	mState.uploadMessageImageAsyncTask = new UploadImageAsyncTask(this);
        // THREAD_POOL_EXECUTOR lets the upload run alongside other AsyncTasks instead of waiting
        // on the default serial executor.
        mState.uploadMessageImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { getAttachedImageFile() });
    }
    
    /**
     * Result codes in Message.what: 0 means success with the uploaded image URL in obj, and 2
     * means the upload threw.
     */
    public class UploadImageAsyncTask extends AsyncTask<File, Void, Message> {

        private CreateStreamsActivity activity;

        public UploadImageAsyncTask(CreateStreamsActivity activity) {
        	this.activity = activity;
        }

        @Override
        protected Message doInBackground(File... params) {
            File file = params[0];
            final Message message = new Message();

            try {

                // The local file is deleted only after putObject returns. On failure it stays in
                // place for a retry.
                String imageUri = AmazonS3Util.putObject(activity, file);
                // delete temporary file; a photo picked from the gallery stays
                if (imageFromCamera || !galleryImageIsOriginal) {
                    file.delete();
                }
                message.obj = imageUri;
                message.what = 0;
            } catch (Exception e) {
                LogUtil.log(CreateStreamsActivity.this, "UPLOAD STREAM IMAGE", "Problem while request", e);
                message.what = 2;
            }
            return message;
        }

        @Override
        protected void onPostExecute(Message result) {
            // activity is null after detach() until a recreated screen attaches; with no screen
            // the result is dropped.
            if (activity != null) {
                switch (result.what) {
                case 0: {
                	if (activity.mDialog.isShowing()) {
               			activity.mDialog.dismiss();
               		}
                	
                	String streamName = activity.mStreamName.getText().toString();
                	String streamImageUrl = (String) result.obj;
                	
                	// Save Image
                	activity.mImageUploaded = streamImageUrl;
                	
                	// The upload result leads directly into posting the stream, so a single tap on
                	// save covers both steps.
                	activity.postStream(streamName, streamImageUrl);
                	
                    break;
                }

                default: {
                	if (activity.mDialog.isShowing()) {
               			activity.mDialog.dismiss();
               		}
                	
                    Toast.makeText(activity, "Problem uploading image", Toast.LENGTH_LONG).show();
                    break;
                }
                }
            }
        }

        public void attach(CreateStreamsActivity activity) {
        	this.activity = activity;
        }

        public void detach() {
            this.activity = null;
        }
    }
    
    private void postStream(String streamName, String streamImageUrl) {
    	PostStreamCommand postStreamCommand = new PostStreamCommand(this, streamName, streamImageUrl);
        final Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", postStreamCommand);
        
        // HttpService reports back through this receiver. onReceiveResult uses code 1 for an error
        // with EXTRA_ERROR_CODE and code 2 for success with the Stream in EXTRA_RESULT.
        intent.putExtra("EXTRA_STATUS_RECEIVER", mState.postStreamReceiver);
        startService(intent);
    }
    
    /**
     * receive callback to create stream
     * 
     */
    private class PostStreamReceiver implements DetachableResultReceiver.Receiver {

        public PostStreamReceiver() {
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Any other result code is ignored. Dismissal checks isShowing() because a post with
            // an already uploaded URL never shows the dialog.
            switch (resultCode) {
                case 1: {
                	if (mDialog.isShowing()) {
               			mDialog.dismiss();
               		}
                	
                    Toast.makeText(CreateStreamsActivity.this, "Problem creating stream", Toast.LENGTH_LONG).show();
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, CreateStreamsActivity.this);
                    break;
                }
                case 2: {

                    Stream stream = (Stream) resultData.getSerializable("EXTRA_RESULT");
                    
                    if (mDialog.isShowing()) {
               			mDialog.dismiss();
               		}
                    
                    Toast.makeText(CreateStreamsActivity.this, "Stream " + stream.getName() + " created", Toast.LENGTH_LONG).show();
                    
                    finish();
                    
                    break;
                }
            }
        }
    }
    
    
    /**
     * Function for storing downloaded image
     * @param streamImageUrl
     */
	public void storeImage(String streamImageUrl) {
		ImageLoader.getInstance().loadImage(streamImageUrl, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				FileOutputStream out = null;
				
				try {
					// A new file, so a photo picked from the gallery before is not written over.
					galleryImageFile = StorageUtil.getOutputMediaFile(CreateStreamsActivity.this, 1);
					galleryImageIsOriginal = false;
					out = new FileOutputStream(CreateStreamsActivity.this.galleryImageFile);
					loadedImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
				} catch (Exception e) {
					// A failed write is only logged. The preview below still runs on whatever the
					// file holds.
					e.printStackTrace();
				} finally {
					try {
						if (out != null) {
			        		out.close();
			        	}
			        } catch (IOException e) {
			          e.printStackTrace();
			        }
				}
				
				// The flag is cleared after the write so the preview and a later save use
				// galleryImageFile.
				imageFromCamera = false;
				showImagePreview();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
    
    
}

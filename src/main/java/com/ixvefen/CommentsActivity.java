/*
 * Shows and posts the comments of one plan (an event): it loads the message list, lets the user
 * send text and an optional photo, and returns the updated event to its caller when closed. Each
 * network call is a command handed to HttpService, whose outcome comes back through one of the
 * DetachableResultReceivers kept in CommentsActivityState. The receivers chain further calls:
 * image upload, then media post, then the text post, then an author lookup. The state object
 * outlives configuration changes, so each new activity instance re-attaches its own inner
 * receivers to it in onCreate and detaches them when it goes away.
 */
package com.ixvefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvefen.adapter.CommentsAdapter;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.MessageData;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.UploadImageCommand;
import com.ixvefen.task.apiv2.GetAllPlanMessageIndexCommand;
import com.ixvefen.task.apiv2.GetPlanMessageIndexCommand;
import com.ixvefen.task.apiv2.GetUserCommand;
import com.ixvefen.task.apiv2.PostPlanMediaCommand;
import com.ixvefen.task.apiv2.PostPlanMessageCommand;
import com.ixvefen.util.ContentUtil;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.PullToRefresh;
import com.ixvefen.util.StorageUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommentsActivity extends Activity {
	private static final String TAG = CommentsActivity.class.getSimpleName();

	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_ATTACHMENTS = 2;

	private static final int PHOTO_GALLERY_REQUEST_CODE = 3;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 4;

	private CommentsActivityState state;

	private NewPlanActionBar actionBar;
	private View progressBarView;
	private PullToRefresh messageListView;
	private CommentsAdapter messagesAdapter;
	private EditText messageBodyEditText;
	private RelativeLayout attachmentLayout;
	private RelativeLayout sendMessageLayout;
	private ImageView attachmentImageView;

	private Dialog progressDialog;

	private EventReceiver eventReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_comments);

		// Holds the state returned by onRetainNonConfigurationInstance of the previous instance,
		// or null on a first launch, when a fresh state is built.
		state = (CommentsActivityState) getLastNonConfigurationInstance();
		if (state == null) {
			state = new CommentsActivityState();
		}
		state.attach(this);
		// The intent's event is read only when the state is new, so a retained event is kept
		// across a rotation.
		if (state.event == null) {
			state.event = (EventData) getIntent().getSerializableExtra("EXTRA_EVENT_DATA");
		}

		// Keeps the keyboard closed when the screen opens, even though the screen has a text
		// field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		initViews();
		initActionBar();

		// Restores the attachment preview if a file was chosen before a configuration change.
		checkAttachment();

		eventReceiver = new EventReceiver();
		// Only broadcasts from within this app: not exported from API 33, and below it the sender
		// must hold the app's signature permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(eventReceiver, new IntentFilter("com.ixvefen.action.EVENT_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(eventReceiver, new IntentFilter("com.ixvefen.action.EVENT_MESSAGE"), "com.ixvefen.permission.C2D_MESSAGE", null);
		}

		loadMessages();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(eventReceiver);
		state.detach();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The inner receivers hold a reference to this activity, so they are cleared before the
		// state is handed to the next instance; the next instance then calls attach with its own.
		state.detach();
		return state;
	}

	private void initViews() {
		actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
		messageListView = (PullToRefresh) findViewById(R.id.comments_list);
		progressBarView = findViewById(R.id.comments_progress_bar_layout);
		messageBodyEditText = (EditText) findViewById(R.id.comments_new_message_edit);
		attachmentImageView = (ImageView) findViewById(R.id.comments_attachment_image);
		attachmentLayout = (RelativeLayout) findViewById(R.id.attachment_layout);
		sendMessageLayout = (RelativeLayout) findViewById(R.id.send_message_layout);

		// The list is emptied before it is bound, so the adapter starts blank until loadMessages
		// fills it, even when the event was retained.
		state.event.getMessagesList().clear();
		messagesAdapter = new CommentsAdapter(this, state.event.getMessagesList(), state.event);
		messageListView.setAdapter(messagesAdapter);

		// A pull both shows the progress bar and starts a full reload; LoadMessagesReceiver ends
		// the refresh on success and on error.
		messageListView.setOnRefreshListener(new PullToRefresh.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onEventRefresh(true);
				loadMessages();
			}
		});

		attachmentLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showDialog(DIALOG_ATTACHMENTS);
			}
		});

		// Tapping send and pressing the keyboard's send action both go through uploadMessageImage.
		sendMessageLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				uploadMessageImage();
			}
		});

		messageBodyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false for any other action lets the editor run its default handling.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					uploadMessageImage();
					handled = true;
				}
				return handled;
			}
		});
	}

	private void initActionBar() {
		actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
		actionBar.setTitle(getString(R.string.comments_actionbar_title));
		actionBar.setLeftButtonListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFinish();
			}
		});
	}

	/**
	 * Passing true shows the inline progress bar. Passing false ends the pull-to-refresh animation
	 * and hides the bar.
	 */
	private void onEventRefresh(boolean refresh) {
		if (progressBarView != null) {
			if (refresh) {
				progressBarView.setVisibility(View.VISIBLE);
			} else {
				messageListView.onRefreshComplete();
				progressBarView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fetches every message of the plan with a modal progress dialog shown. LoadMessagesReceiver
	 * later replaces the whole list with the result.
	 */
	public void loadMessages() {
		showProgressDialog();
		final Intent intent = new Intent(this, HttpService.class);
		intent.putExtra("EXTRA_HTTP_COMMAND", new GetAllPlanMessageIndexCommand(this,
				state.event));
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.getEventReceiver);

		startService(intent);
	}

	/**
	 * Used after a post that had an image but no text. It asks for the plan's messages using the
	 * event id and timestamp, and GetNewMessagesReceiver merges in only those not shown yet.
	 */
	public void getNewMessagesAfterPost() {
		final Intent intent = new Intent(this, HttpService.class);
		intent.putExtra("EXTRA_HTTP_COMMAND",
				new GetPlanMessageIndexCommand(this, null, state.event.getEid(), Long
						.valueOf(state.event.getTimestamp()), null, false));
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.getNewMessagesReceiver);

		startService(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through onFinish so the caller always gets the event back as a result
		// rather than a cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onFinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Returns the event, including the messages added here, so the calling screen can show the new
	 * comments.
	 */
	private void onFinish() {
		Intent intent = new Intent();
		intent.putExtra("EXTRA_EVENT_DATA", state.event);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_GALLERY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// A gallery pick gives a content URI. It is resolved to a file path first as a
				// check, then again to build the File that will be uploaded.
				if (data.getData() != null) {
					String realPath = StorageUtil.getRealPathFromURI(this, data.getData());
					if (realPath != null) {
						Uri targetUri = data.getData();
						state.attachedImageFile = new File(ContentUtil.getRealPathFromURI(this,
								targetUri));
						// Gallery files are not deleted after upload; only camera captures are, in
						// afterUploadImage.
						state.imageFromCamera = false;
						showImageView();
					} else {
						UiUtil.showToast(this, R.string.attach_image_not_found);
					}
				} else {
					UiUtil.showToast(this, R.string.attach_image_not_found);
				}
			}
			break;

		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			// The camera writes into the file that startCamera already stored in the state, so no
			// data from the result is needed. On cancel the stored file is dropped.
			if (resultCode == RESULT_OK) {
				state.imageFromCamera = true;
				showImageView();
			} else {
				hideImageView();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Legacy managed dialogs are built once per id and reused by showDialog. The progress dialog
	 * is kept in a field so dismissProgressDialog can check whether it is showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;

		switch (id) {
		case DIALOG_PROGRESS:
			progressDialog = DialogUtil.createProgressDialog(CommentsActivity.this,
					R.string.loading_dialog_text);
			dialog = progressDialog;
			break;
		case DIALOG_ATTACHMENTS:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.comments_attachment_dialog_title).setItems(
					R.array.comments_attachment_dialog_items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Item index 0 opens the camera; any other index opens the gallery.
							if (which == 0) {
								startCamera();
							} else {
								startGallery();
							}
						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id, args);
		}

		return dialog;
	}

	private void startCamera() {
		// create Intent to take a picture and return control to the calling
		// application
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// media type 1 is an image
		state.attachedImageFile = StorageUtil.getOutputMediaFile(CommentsActivity.this, 1);
		// The target file is stored in the state before the camera starts, so it is still known if
		// the activity is recreated while the camera is open.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(state.attachedImageFile));

		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	private void startGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(photoPickerIntent, PHOTO_GALLERY_REQUEST_CODE);
	}

	/**
	 * Replaces the event's messages with the freshly loaded list and redraws.
	 */
	private void updateAdapter(List<MessageData> messagesList) {
		state.event.clearMessageList();
		state.event.setMessagesList(messagesList);
		refreshList();
	}

	public void refreshList() {
		messagesAdapter.notifyDataSetChanged();
	}

	/**
	 * Chooses the send path. Blank text and no image shows a toast; example: "  " trims to "".
	 * With an image, the image is uploaded first whatever the text, and the text is posted
	 * afterwards from afterUploadImage. With text only, it is posted directly.
	 */
	public void uploadMessageImage() {
		if (messageBodyEditText.getText().toString().trim().equals("") && state.attachedImageFile == null) {
			UiUtil.showToast(this, R.string.add_message_must_not_be_empty_toast);
		} else if (state.attachedImageFile != null) {
			uploadImage();
		} else {
			postMessage();
		}
	}

	/**
	 * UploadMessageImageReceiver receives the uploaded image's URL and passes it to
	 * startPostPlanMediaCommand.
	 */
	public void uploadImage() {
		HttpService.request(this, state.uploadMessageImageReceiver, new UploadImageCommand(
				state.attachedImageFile));
	}

	/**
	 * Attaches the uploaded image URL to the plan, identified by its eid. PostPlanMediaReceiver
	 * handles the outcome.
	 */
	private void startPostPlanMediaCommand(String url) {
		String upid = state.event.getEid();
		PostPlanMediaCommand cmd = new PostPlanMediaCommand(App.getContext(), upid, url, false);

		final Intent intent = new Intent(CommentsActivity.this, HttpService.class);
		intent.putExtra("EXTRA_HTTP_COMMAND", cmd);
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.postPlanMediaReceiver);

		startService(intent);
	}

	/**
	 * Runs once the media message has been added. It removes a camera capture file and clears the
	 * attachment. With no text, it closes the dialog and fetches the plan's messages. Otherwise it
	 * continues with the text post.
	 */
	public void afterUploadImage(String url) {
		if (state.imageFromCamera && state.attachedImageFile != null) {
			state.attachedImageFile.delete();
		}
		hideImageView();
		String messageStr = messageBodyEditText.getText().toString();
		if (messageStr == null || messageStr.trim().equals("")) {
			dismissProgressDialog();
			getNewMessagesAfterPost();
		} else {
			postMessage();
		}
	}

	/**
	 * Builds the message from the field text, the logged-in user's uuid, the plan eid and the
	 * current time, then hides the keyboard and posts it. PostPlanMessageReceiver continues the
	 * chain.
	 */
	public void postMessage() {
		String messageStr = messageBodyEditText.getText().toString();
		if (messageStr == null || messageStr.trim().equals("")) {
			UiUtil.showToast(this, R.string.add_event_messaget_empty_fields);
		} else {
			MessageData messageData = new MessageData();
			messageData.setMessage(messageStr);
			messageData.setUuid(LoginManager.getInstance().getCurrentUserData().getUuid());
			messageData.setUpid(state.event.getEid());
			messageData.setCreatedAt(DateFormatUtil.longToInt(System.currentTimeMillis()));

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageBodyEditText.getWindowToken(), 0);

			PostPlanMessageCommand cmd = new PostPlanMessageCommand(this, messageData);
			final Intent intent = new Intent(this, HttpService.class);
			intent.putExtra("EXTRA_HTTP_COMMAND", cmd);
			intent.putExtra("EXTRA_STATUS_RECEIVER", state.postPlanMessageReceiver);
			startService(intent);
		}
	}

	private void checkAttachment() {
		if (state.attachedImageFile != null) {
			showImageView();
		}
	}

	/**
	 * Shows the chosen file in the attachment slot, loading it through ImageLoader as a file URI.
	 */
	private void showImageView() {
		if (state.attachedImageFile != null) {
			attachmentImageView.setBackgroundDrawable(null);
			ImageLoader.getInstance().displayImage("file:///" + state.attachedImageFile,
					attachmentImageView);
		}
	}

	/**
	 * Clearing the file here is what makes the next send a text-only post.
	 */
	private void hideImageView() {
		state.attachedImageFile = null;
		attachmentImageView.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_comments_attachment_unselected));
	}

	/**
	 * Last step of a text post, reached from GetUserDataReceiver once the author is attached.
	 */
	public void onSetStatusPostExecute(MessageData message) {
		dismissProgressDialog();
		addMessage(message);
		refreshList();
	}

	/**
	 * The message is appended and then the whole list is re-sorted, so its position depends on the
	 * sort, not on arrival order.
	 */
	private void addMessage(MessageData message) {
		state.event.addMessage(message);
		state.event.sortMessageList();
	}

	public void onSetStatusError(Bundle resultData) {
		TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), this);
		dismissProgressDialog();
	}

	private void showProgressDialog() {
		showDialog(DIALOG_PROGRESS);
	}

	/**
	 * The guard is needed because the legacy dismissDialog throws an IllegalArgumentException for
	 * a dialog id that was never shown.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			dismissDialog(DIALOG_PROGRESS);
		}
	}

	/**
	 * Handles the full reload. Code 1 is an error carrying EXTRA_ERROR_CODE, and code 2 carries
	 * the loaded event in EXTRA_RESULT. There is no case 0 because loadMessages already showed the
	 * dialog.
	 */
	private class LoadMessagesReceiver implements DetachableResultReceiver.Receiver {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case 1: {
				onEventRefresh(false);
				dismissProgressDialog();
				TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"),
						CommentsActivity.this);
				break;
			}

			case 2: {
				final EventData messagesEventData = (EventData) resultData
						.getSerializable("EXTRA_RESULT");
				if (messagesEventData != null) {
					updateAdapter(messagesEventData.getMessagesList());
				}
				onEventRefresh(false);
				dismissProgressDialog();
				break;
			}
			}
		}
	}

	/**
	 * Handles the text post. Code 0 shows progress, 1 reports the error and closes the dialog, and
	 * 2 starts the author lookup.
	 */
	private class PostPlanMessageReceiver implements DetachableResultReceiver.Receiver {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case 0: {
				showProgressDialog();
				break;
			}

			case 1: {
				onSetStatusError(resultData);
				break;
			}

			case 2: {
				messageBodyEditText.setText(null);
				
				// The posted message is kept in the state rather than a local, so it is still
				// there for GetUserDataReceiver even if the activity is recreated in between.
				state.message = (MessageData) resultData.getSerializable("EXTRA_RESULT");
				GetUserCommand cmd = new GetUserCommand(CommentsActivity.this,
						state.message.getUuid());

				final Intent intent = new Intent(CommentsActivity.this, HttpService.class);
				intent.putExtra("EXTRA_HTTP_COMMAND", cmd);
				intent.putExtra("EXTRA_STATUS_RECEIVER", state.getUserDataReceiver);

				startService(intent);
				break;
			}
			}
		}
	}

	private class UploadMessageImageReceiver implements DetachableResultReceiver.Receiver {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case 0: {
				showProgressDialog();
				break;
			}

			case 1: {
				onSetStatusError(resultData);
				break;
			}

			// The result is the URL of the uploaded image. It is passed on to link the media to
			// the plan.
			case 2: {
				String url = (String) resultData.getSerializable("EXTRA_RESULT");
				startPostPlanMediaCommand(url);
				break;
			}
			}
		}
	}

	private class PostPlanMediaReceiver implements DetachableResultReceiver.Receiver {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case 0: {
				showProgressDialog();
				break;
			}

			case 1: {
				onSetStatusError(resultData);
				break;
			}

			case 2: {
				// The created media record is turned into a message shown as authored by the
				// current user. afterUploadImage then continues with any pending text.
				PlanMedia planMedia = (PlanMedia) resultData
						.getSerializable("EXTRA_RESULT");
				MessageData message = planMedia.toMessageData();
				message.user = LoginManager.getInstance().getCurrentUserData();
				addMessage(message);
				afterUploadImage(planMedia.getUri());
				break;
			}
			}
		}
	}

	private class GetNewMessagesReceiver implements DetachableResultReceiver.Receiver {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case 0: {
				showProgressDialog();
				break;
			}

			case 1: {
				onSetStatusError(resultData);
				break;
			}

			case 2: {
				dismissProgressDialog();
				ArrayList<MessageData> messages = (ArrayList<MessageData>) resultData
				.getSerializable("EXTRA_RESULT");
				// The server returns every message of the plan; only those not shown yet are added.
				ArrayList<Integer> shownMids = new ArrayList<Integer>();
				for (MessageData message : state.event.getMessagesList()) {
					shownMids.add(message.getMid());
				}
				for (MessageData message : messages) {
					if (!shownMids.contains(message.getMid())) {
						addMessage(message);
					}
				}
				refreshList();
				break;
			}
			}
		}
	}

	/**
	 * Completes a text post: the fetched author record is set on the stored message, which is then
	 * added and shown.
	 */
	private class GetUserDataReceiver implements DetachableResultReceiver.Receiver {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case 0: {
				showProgressDialog();
				break;
			}

			case 1: {
				onSetStatusError(resultData);
				break;
			}

			case 2: {
				CannonballUserData authorData = (CannonballUserData) resultData
						.getSerializable("EXTRA_RESULT");
				LogUtil.log(CommentsActivity.this, TAG, authorData.getFullName());

				state.message.user = authorData;
				onSetStatusPostExecute(state.message);
				break;
			}
			}
		}
	}

	/**
	 * A static nested class holds no reference to an activity. It carries the plan, the pending
	 * message, the attachment and the receivers across configuration changes.
	 */
	private static class CommentsActivityState {
		public EventData event;
		public MessageData message;

		public DetachableResultReceiver getEventReceiver;
		public DetachableResultReceiver getNewMessagesReceiver;
		public DetachableResultReceiver postPlanMessageReceiver;
		public DetachableResultReceiver uploadMessageImageReceiver;
		public DetachableResultReceiver getUserDataReceiver;
		public DetachableResultReceiver postPlanMediaReceiver;

		public File attachedImageFile;
		public boolean imageFromCamera;

		public CommentsActivityState() {
			// The Handler binds to the thread that builds the state, which is onCreate's main
			// thread, so results are delivered there.
			Handler handler = new Handler();
			getEventReceiver = new DetachableResultReceiver(handler);
			postPlanMessageReceiver = new DetachableResultReceiver(handler);
			uploadMessageImageReceiver = new DetachableResultReceiver(handler);
			getUserDataReceiver = new DetachableResultReceiver(handler);
			postPlanMediaReceiver = new DetachableResultReceiver(handler);
			getNewMessagesReceiver = new DetachableResultReceiver(handler);
		}

		/**
		 * Each call creates new inner receivers bound to the given activity. It must run in every
		 * onCreate, because detach leaves all six receivers empty.
		 */
		public void attach(CommentsActivity activity) {
			getEventReceiver.setReceiver(activity.new LoadMessagesReceiver());
			postPlanMessageReceiver.setReceiver(activity.new PostPlanMessageReceiver());
			uploadMessageImageReceiver.setReceiver(activity.new UploadMessageImageReceiver());
			getUserDataReceiver.setReceiver(activity.new GetUserDataReceiver());
			postPlanMediaReceiver.setReceiver(activity.new PostPlanMediaReceiver());
			getNewMessagesReceiver.setReceiver(activity.new GetNewMessagesReceiver());
		}

		public void detach() {
			getEventReceiver.clearReceiver();
			postPlanMessageReceiver.clearReceiver();
			uploadMessageImageReceiver.clearReceiver();
			getUserDataReceiver.clearReceiver();
			postPlanMediaReceiver.clearReceiver();
			getNewMessagesReceiver.clearReceiver();
		}
	}

	/**
	 * Any broadcast for the plan currently shown triggers a full reload; broadcasts for other
	 * plans are ignored.
	 */
	private class EventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ixvefen.action.EVENT_MESSAGE")) {
				EventData eventData = (EventData) intent.getSerializableExtra("EXTRA_EVENT");
				if (eventData.getEid().equals(state.event.getEid())) {
					loadMessages();
				}
			}
		}

	}
}

/*
 * Posts a plan and everything attached to it, one call after another, and returns the plan as the
 * server sent it back. First the activity is posted and its aid is set on the event. Then
 * PostPlansCommand posts the plan, and the event it returns replaces the field. After that the
 * first message, the calendar link, an uploaded image and the invitations are sent in turn, each
 * keyed by the returned eid. An UPDATE_LIST broadcast then hands the result to the event list. The
 * invitations are built before the plan is posted, so they carry the old eid and are re-pointed
 * afterwards.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.R;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballActivity;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.InvitationData;
import com.ixvefen.data.MessageData;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.task.DeleteGCalCommand;
import com.ixvefen.task.InsertGCalCommand;
import com.ixvefen.util.AmazonS3Util;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;

public class PostPlansComplexCommand extends PostCannonballRestCommand<EventData> {

	private static final String TAG = PostPlansComplexCommand.class
			.getSimpleName();

	private static final String ACTION_UPDATE_EVENT_LIST = "com.ixvefen.action.UPDATE_LIST";

	private File imgFile;
	private EventData event;
	/**
	 * Passed unchanged to PostPlansCommand.
	 */
	private boolean checkin;
	private boolean shareGCal;
	/**
	 * With shareGCal set, true re-keys existing local calendar data from the old eid to the new
	 * one instead of inserting a new calendar entry.
	 */
	private boolean fromCalendar;
	/**
	 * Handed unchanged to InsertGCalCommand when the plan is shared.
	 */
	private boolean[] checkedCalendarItems;

	public PostPlansComplexCommand(Context context, EventData planData,
			File imgFile, boolean addCheckInToActivity, boolean shareGCal,
			boolean fromCalendar, boolean[] checkedCalendarItems) {
		// The empty method name never reaches a request here, because execute is overridden and
		// does not call super.execute; every server call goes through the sub-commands.
		super("", context);
		this.imgFile = imgFile;
		this.checkin = addCheckInToActivity;
		this.event = planData;
		this.fromCalendar = fromCalendar;
		this.shareGCal = shareGCal;
		this.checkedCalendarItems = checkedCalendarItems;
	}

	@Override
	public EventData execute(ResultReceiver resultReceiver) {

		// The application context, not the one given to the constructor, is used for every
		// sub-command and for the broadcast.
		Context context = App.getContext();

		CannonballActivity activity = new PostActivityCommand(context,
				event.getActivity()).execute(resultReceiver);
		// The aid must be set before the plan is posted so that the posted plan refers to the new
		// activity.
		event.setAid(activity.getAid());

		ArrayList<InvitationData> invites = getInvitationData(event);
		MessageData planMessage;
		boolean isNew = false;

		// Only the first message is posted. With an empty list isNew stays false, and the fresh
		// MessageData is never sent.
		if (event.getMessagesList().size() > 0) {
			planMessage = event.getMessagesList().get(0);
			isNew = true;
		} else {
			planMessage = new MessageData();
		}

		// Kept because the event field is replaced by the object PostPlansCommand returns, whose
		// eid may differ. The old eid is needed for calendar re-keying and for the broadcast.
		String oldEid = event.getEid();
		event = new PostPlansCommand(context, event, checkin)
				.execute(resultReceiver);

		if (isNew) {
			// A message that already carries a upid keeps it. Otherwise it is tied to the eid just
			// returned.
			if (planMessage.getUpid() == null) {
				planMessage.setUpid(event.getEid());
			}
			PostPlanMessageCommand postMessageCommand = new PostPlanMessageCommand(
					context, planMessage);
			postMessageCommand.execute(resultReceiver);
			event.addMessage(planMessage);
		}

		event.setAuthor(LoginManager.getInstance().getCurrentUserData());

		// Calendar work happens only when sharing was asked for. Coming from the calendar updates
		// the local rows keyed by oldEid. Otherwise a calendar entry is inserted through
		// shareToGCal(true, ...).
		if (shareGCal) {
			if (fromCalendar) {
				changeOldMeta(context, oldEid, event.getEid());
			} else {
				shareToGCal(true, event, resultReceiver);
			}

		}

		if (imgFile != null) {
			try {
				FileInputStream fis = new FileInputStream(imgFile);
				int b;
				// A single byte is read only to tell whether the file is empty, and the stream is
				// closed before any scaling starts.
				try {
					b = fis.read();
				} finally {
					fis.close();
				}
				// Skip empty files
				if (b != -1) {
					// The scaled copy is uploaded and then deleted, while the original file is
					// left in place. The returned URL becomes the event image and is also posted
					// as plan media, whose umid is stored on the event.
					File scaledImage = scaleImage(context, imgFile);
					String awsUrl = AmazonS3Util.putObject(context, scaledImage);
					scaledImage.delete();
					event.setImg(awsUrl);

					PostPlanMediaCommand postPlanMediaCommand = new PostPlanMediaCommand(
							context, event.getEid(), awsUrl, true);
					PlanMedia planMedia = postPlanMediaCommand
							.execute(resultReceiver);

					event.setUmid(planMedia.getUmid());
				}
			} catch (Exception ex) {
			}
		}

		if (invites != null && !invites.isEmpty()) {
			// Each invitation gets the returned eid before posting. For example, three invited
			// friends give three invitations that all carry the new eid.
			updateInvitesUpid(event.getEid(), invites);
			PostPlanInvitesCannonballUserCommand postPlanInvitesCannonballUserCommand = new PostPlanInvitesCannonballUserCommand(
					context, invites);
			postPlanInvitesCannonballUserCommand.execute(resultReceiver);
		}

		Intent intent = new Intent(ACTION_UPDATE_EVENT_LIST);
		// The old id, when there is one, goes with the new event because posting can change the
		// eid. Without it the event list adds the event as a new row.
		intent.putExtra("EXTRA_EVENT_DATA", event);
		if (oldEid != null) {
			intent.putExtra("EXTRA_OLD_ID", oldEid);
		}
		intent.putExtra("EXTRA_ACTION", 3);
        intent.putExtra("EXTRA_SHOW_POSITION_DATE",
                event.getStartDate());
		context.sendBroadcast(intent);

		return event;
	}

	/**
	 * Changes the given invitations in place. An empty list changes nothing.
	 */
	private void updateInvitesUpid(String acctualUpid,
			ArrayList<InvitationData> invites) {
		for (InvitationData invite : invites) {
			invite.setUpid(acctualUpid);
		}
	}

	/**
	 * Decodes at half size in each dimension (inSampleSize 2), then shrinks in proportion only if
	 * the result is still wider than the resource width. Example: a 4000x3000 photo decodes to
	 * 2000x1500, and with a target of 800 the factor is 0.4, giving 800x600. The bitmap is then
	 * written as JPEG at the resource quality. Returns null on FileNotFoundException.
	 */
	private File scaleImage(Context context, File file) {
		int targetWidth = context.getResources().getInteger(
				R.integer.uploading_picture_width);
		float scaleFactor = 1;
		int quality = context.getResources().getInteger(
				R.integer.upload_image_copmress_percent);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;

		try {
			InputStream stream = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(stream);
			Bitmap bm;
			try {
				bm = BitmapFactory.decodeStream(bis, null, options);
			} finally {
				closeQuietly(bis);
			}

			// Narrower bitmaps keep the factor 1, so an image is never enlarged.
			if (bm.getWidth() > targetWidth) {
				scaleFactor = ((float) targetWidth) / bm.getWidth();
			}

			// The casts truncate, so a width of 1200 * (800 / 1200.0f) can come out as 799 or 800.
			Bitmap newBitmap = Bitmap.createScaledBitmap(bm,
					(int) (bm.getWidth() * scaleFactor),
					(int) (bm.getHeight() * scaleFactor), false);

			File mediaStorageDir = context
					.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			// The name is the source name with an s_ prefix in the app's external pictures
			// directory, and FileOutputStream overwrites any file already there.
			File scaledFile = new File(mediaStorageDir, "s_" + file.getName());

			FileOutputStream out = new FileOutputStream(scaledFile);
			try {
				newBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				closeQuietly(out);
			}
			return scaledFile;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Makes one invitation per invited friend, with the current user as inviter and the plan's eid
	 * at call time as upid. A uuid is set only for friends whose uuid is non-empty. An empty
	 * invited list gives an empty list, never null.
	 */
	private ArrayList<InvitationData> getInvitationData(EventData planData) {
		ArrayList<InvitationData> invitationDataList = new ArrayList<InvitationData>();
		for (FriendUserData friendUserData : planData.getInvitedList()) {
			InvitationData invitationData = new InvitationData();
			invitationData.setInviter(LoginManager.getInstance()
					.getCurrentUserData().getUuid());
			invitationData.setUpid(planData.getEid());
			if (userFromCannonball(friendUserData.getUuid())) {
				invitationData.setUuid(friendUserData.getUuid());
			}
			invitationDataList.add(invitationData);
		}
		return invitationDataList;
	}

	/**
	 * An IOException on close is printed and not rethrown, so a failed close does not replace the
	 * outcome of the read or write before it.
	 */
	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only for a uuid that is neither null nor empty.
	 */
	private boolean userFromCannonball(String uuid) {
		return uuid != null && !uuid.equals("");
	}

	@SuppressWarnings("deprecation")
	private void changeOldMeta(Context context, String oldEid, String eid) {
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);
		try {
			databaseHelper.getGcalDao().updateOldMeta(oldEid, eid);
		} catch (SQLException e) {
			LogUtil.log(TAG, "Error while update old meta", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * True inserts a calendar entry with the checked calendar items, and false deletes the event's
	 * entry. Within execute it is only called with true.
	 */
	public void shareToGCal(boolean isChecked, EventData event,
			ResultReceiver resultReceiver) {
		if (isChecked) {
			InsertGCalCommand shareCmd = new InsertGCalCommand(
					event, checkedCalendarItems);
			shareCmd.execute(resultReceiver);
		} else {
			DeleteGCalCommand unshareCmd = new DeleteGCalCommand(event);
			unshareCmd.execute(resultReceiver);
		}
	}
}

/*
 * Reads all phone numbers of one contact from the phone's contacts provider so
 * ContactPickerActivity can offer them. A progress dialog is shown before the query and dismissed
 * after it. The background step packs its result into a Message: what 0 with a Bundle holding the
 * number list and the contact, or what 3 when the query fails. onPostExecute hands a success to
 * onPhonesLoaded and any other code to TransportErrorUtil, and does both only while an activity is
 * attached.
 */
package com.ixvefen.asynctask;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;

import com.ixvefen.ContactPickerActivity;
import com.ixvefen.R;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.TransportErrorUtil;

import java.util.ArrayList;
import java.util.List;

public class GetPhoneNumberAsyncTask extends AsyncTask<FriendUserData, Void, Message> {

	private static final String INVITED_ISER_DATA = "INVITED_ISER_DATA";

	private static final String NUMBER_LIST = "NUMBER_LIST";

	private static final String TAG = GetPhoneNumberAsyncTask.class.getSimpleName();

	private ContactPickerActivity activity;

	public GetPhoneNumberAsyncTask(ContactPickerActivity activity) {
		attach(activity);
	}

	@Override
	protected void onPreExecute() {
		if (activity != null)
			DialogUtil.showProgressFragmentDialog(activity, R.string.loading_dialog_text, "PROGRESS_DIALOG");
	}

	@Override
	protected Message doInBackground(FriendUserData... params) {
		// Only the first argument is used; it supplies the phone contact id for the query.
		FriendUserData invitedUserData = params[0];
		Cursor phoneCursor;
		Message message = new Message();
		try {
			// Matches phone rows by CONTACT_ID, so a contact with several numbers yields one entry
			// per row, in cursor order. A contact with none yields an empty list.
			phoneCursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
					new String[] { String.valueOf(invitedUserData.getPhoneContactId()) }, null);

			ArrayList<String> numbersList = new ArrayList<String>();
			String number;
			while (phoneCursor.moveToNext()) {
				number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				numbersList.add(number);
			}

			phoneCursor.close();
			// what 0 is the success code that onPostExecute routes to onPhonesLoaded.
			message.what = 0;
			Bundle data = new Bundle();
			// The list is an ArrayList, which is serializable, so it can travel in the Bundle and
			// be read back as a List.
			data.putSerializable(NUMBER_LIST, numbersList);
			data.putSerializable(INVITED_ISER_DATA, invitedUserData);
			message.setData(data);
		} catch (Exception e) {
			LogUtil.log(activity, TAG, "Problem while query", e);
			// Any exception, including a failed query, becomes code 3, which is passed unchanged
			// to TransportErrorUtil.processError.
			message.what = 3;
		}
		return message;

	}

	@Override
	protected void onPostExecute(Message result) {
		// After detach, neither the dialog dismissal nor the result delivery happens.
		if (activity != null) {
			DialogUtil.dismissFragmentDialog(activity, "PROGRESS_DIALOG");
			switch (result.what) {
				case 0:
					Bundle data = result.getData();
					activity.onPhonesLoaded((FriendUserData) data.getSerializable(INVITED_ISER_DATA),
							(List<String>) data.getSerializable(NUMBER_LIST));
					break;
				default:
					TransportErrorUtil.processError(result.what, activity);
					break;
			}
		}
	}

	public void attach(ContactPickerActivity activity) {
		this.activity = activity;

	}

	public void detach() {
		this.activity = null;
	}

}

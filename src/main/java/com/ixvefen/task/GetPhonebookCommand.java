/*
 * Builds a list of phonebook contacts that have a phone number, with one FriendUserData per
 * contact, each created with the SMS medium type. Rows come from the visible phone data entries.
 * Contacts are collected in a map keyed by contact id and the map's values are returned, so the
 * list order is unspecified.
 */
package com.ixvefen.task;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.ixvefen.App;
import com.ixvefen.data.FriendUserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetPhonebookCommand implements Command<ArrayList<FriendUserData>> {

    @Override
    public ArrayList<FriendUserData> execute(ResultReceiver receiver) {

        ContentResolver contentResolver = App.getContext().getContentResolver();

        // Selects phone-number data rows that belong to visible groups; the null projection
        // returns all columns.
        Cursor phones = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + "=?",
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "1"}, null);

        Map<String, FriendUserData> contactsMap = new HashMap<String, FriendUserData>();

        while (phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String contactId = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

            // contactId must be numeric, since it is parsed as a long to build the contact's photo
            // URI.
            Uri photo = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    Long.parseLong(contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            FriendUserData cannonballUserData = FriendUserData
                    .createUserData(name, phoneNumber, FriendUserData.MediumType.sms, null);

            cannonballUserData.setPhoneContactId(contactId);
            cannonballUserData.setPhoneNumber(phoneNumber);
            cannonballUserData.setHasPhoneNumber(true);
            cannonballUserData.setPhonebookPhotoUri(photo.toString());

            // Rows with an empty number are dropped. A second number for the same contact keeps
            // the first entry and clears its medium id, so contact 42 with two numbers yields one
            // entry whose medium id is null.
            if (!TextUtils.isEmpty(phoneNumber)) {
                if (contactsMap.containsKey(contactId)) {
                    contactsMap.get(contactId).setMediumId(null);
                } else {
                    contactsMap.put(contactId, cannonballUserData);
                }
            }
        }

        phones.close();

        return new ArrayList<FriendUserData>(contactsMap.values());
    }
}

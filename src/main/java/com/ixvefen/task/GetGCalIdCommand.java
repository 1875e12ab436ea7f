/*
 * Collects the _id of every event in the device calendar provider and returns them as integers.
 * The receiver is not used, and no calendar filtering is applied.
 */
package com.ixvefen.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ResultReceiver;

import com.ixvefen.App;

import java.util.ArrayList;

public class GetGCalIdCommand implements Command<ArrayList<Integer>> {

    private static final String ID_COLOUMN = "_id";

    @Override
    public ArrayList<Integer> execute(ResultReceiver receiver) {

        ArrayList<Integer> resultList = new ArrayList<Integer>();
        Uri eventUri = Uri.parse("content://com.android.calendar/events");
        Context context = App.getContext();
        ContentResolver contentResolver = context.getContentResolver();

        String[] projection = new String[]{ID_COLOUMN};
        // The cursor is read to the end and then closed; the list keeps the order in which the
        // provider returns rows.
        Cursor c = contentResolver.query(eventUri, projection, null, null, null);

        while (c.moveToNext()) {
            resultList.add(c.getInt(c.getColumnIndex(ID_COLOUMN)));
        }

        c.close();

        return resultList;

    }

}

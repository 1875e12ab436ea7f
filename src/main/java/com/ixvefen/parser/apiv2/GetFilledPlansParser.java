/*
 * Persists every response before handing it to DataUtil.alignAllPlans, whose result is returned
 * unchanged; each new response overwrites the previous one under a single key.
 */
package com.ixvefen.parser.apiv2;

import android.content.SharedPreferences;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.task.apiv2.DataUtil;

import java.util.ArrayList;

/**
 * Stores the raw response in preferences and builds the plans from it.
 */
public class GetFilledPlansParser extends Parser<ArrayList<EventData>> {

    private final String TAG = GetFilledPlansParser.class.getSimpleName();
    /**
     * Name of the preferences file holding the last response; it is public, so other classes can
     * open the same file.
     */
    public static final String RESPONSE_STRING = "RESPONSE_STRING";

    @Override
    public ArrayList<EventData> parse(String responseString) throws AuthenticationException, TransportException {
        // Mode 0 is Android's private mode, so only this app can read the file.
        SharedPreferences settings = App.getContext().getSharedPreferences(RESPONSE_STRING, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("responseString", responseString);
        // commit writes synchronously, so the response is on disk before alignment starts, at the
        // cost of blocking the calling thread.
        editor.commit();

        return DataUtil.alignAllPlans(App.getContext(), responseString);
    }
}

/*
 * Checks a JSON response for an error status and produces no value. The text is logged, parsed
 * into an object and handed to the inherited checkStatusCode, and any exception from that call
 * passes straight to the caller.
 */
package com.ixvefen.parser;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusParser extends Parser<String> {

    private static final String TAG = StatusParser.class.getSimpleName();

    @Override
    public String parse(String responseString) throws AuthenticationException, TransportException {
        LogUtil.log(TAG, ">>>> StatusParser responseString: " + responseString);
        try {
            JSONObject response = new JSONObject(responseString);
            checkStatusCode(response);
        } catch (JSONException e) {
            throw new TransportException("AccountUpdateParser exception", e);
        }
        // Success carries no value, so null is returned whenever no exception was thrown.
        return null;
    }
}

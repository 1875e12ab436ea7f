/*
 * Returns the "success" value as text with no status check; optString gives "" for a missing key,
 * and only malformed JSON throws TransportException.
 */
package com.ixvefen.parser;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationC2DMParcer extends Parser<String> {

    @Override
    public String parse(String responseString) throws AuthenticationException, TransportException {

        String status = null;
        try {
            JSONObject response = new JSONObject(responseString);
            status = response.optString("success");
            return status;

        } catch (JSONException e) {
            throw new TransportException("RegistrationC2DMParcer exception", e);
        }

    }

}

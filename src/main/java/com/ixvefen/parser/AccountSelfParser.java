/*
 * Turns the account-self response into CannonballUserData: Parser checks the status, then the
 * "account" object goes to CannonballUserDataParser.parse(JSONObject).
 */
package com.ixvefen.parser;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSelfParser extends Parser<CannonballUserData> {

    private static final String TAG = AccountSelfParser.class.getSimpleName();

    @Override
    public CannonballUserData parse(String responseString) throws AuthenticationException, TransportException {
        // the response carries account tokens, so only its size is logged
        LogUtil.log(TAG, ">>>> AccountSelfParser userString length: " + (responseString == null ? 0 : responseString.length()));

        try {
            JSONObject response = new JSONObject(responseString);
            super.checkStatusCode(response);
            // Throws when "account" is missing or not an object, which the catch turns into
            // TransportException.
            JSONObject user = response.getJSONObject("account");
            return new CannonballUserDataParser().parse(user);
        } catch (JSONException e) {
            throw new TransportException("AccountSelfParser exception", e);
        }
    }
}

/*
 * Maps feed network JSON (name, description, networkId, timestamp, isActive) to a FeedNetwork. The
 * static method does the field mapping and is also called by the index parser, while the string
 * method unwraps a "network" object and delegates to it.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.FeedNetwork;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedNetworkParser extends Parser<FeedNetwork> {

    private static final String TAG = FeedNetworkParser.class.getSimpleName();

    public static FeedNetwork parse(JSONObject network) {
        FeedNetwork feedNetwork = null;
        // A null input yields null; absent fields become empty strings, 0 or false.
        if (network != null) {
            String name = network.optString("name");
            String description = network.optString("description");
            int networkId = network.optInt("networkId");
            long timeStamp = network.optLong("timestamp");
            boolean isActive = network.optBoolean("isActive");
            // Subscription state is not read from this JSON, so every parsed network starts
            // unsubscribed.
            boolean subsribed = false;

            feedNetwork = new FeedNetwork(networkId, name, description, timeStamp, subsribed, isActive);

        }
        return feedNetwork;
    }

    @Override
    public FeedNetwork parse(String responseString) throws AuthenticationException, TransportException {
        // This empty instance is returned only when the text is malformed; a valid response
        // without "network" yields null from the static parse.
        FeedNetwork result = new FeedNetwork();
        try {
            JSONObject response = new JSONObject(responseString);
            JSONObject network = response.optJSONObject("network");
            result = parse(network);
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parsing SINGLE feed network ", e);
        }
        return result;
    }

}

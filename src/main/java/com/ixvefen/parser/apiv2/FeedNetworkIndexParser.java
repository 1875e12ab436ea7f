/*
 * Builds the list of feed networks from the "networks" array of a response, handing each entry to
 * the static JSON mapping in FeedNetworkParser.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.FeedNetwork;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedNetworkIndexParser extends Parser<ArrayList<FeedNetwork>> {

    private static final String TAG = FeedNetworkIndexParser.class.getSimpleName();

    @Override
    public ArrayList<FeedNetwork> parse(String responseString) throws AuthenticationException, TransportException {
        ArrayList<FeedNetwork> result = new ArrayList<FeedNetwork>();
        try {
            JSONObject response = new JSONObject(responseString);
            // Logging comes after the parse, so malformed text throws before it is logged here.
            LogUtil.log(TAG, "responseString :" + responseString);
            JSONArray networks = response.optJSONArray("networks");
            if (networks != null) {
                for (int i = 0; i < networks.length(); i++) {
                    // getJSONObject throws on an entry that is not an object; the catch below then
                    // returns the networks collected before it, so the result may be partial but
                    // is never null.
                    JSONObject network = networks.getJSONObject(i);
                    result.add(FeedNetworkParser.parse(network));
                }
            }
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parsing feed network index response ", e);
        }
        return result;
    }
}

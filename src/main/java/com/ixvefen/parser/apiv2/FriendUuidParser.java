/*
 * Collects friend uuids from a JSON array into a list of strings; the text-based entry point
 * builds no list and returns null.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import java.util.ArrayList;

import org.json.JSONArray;

public class FriendUuidParser extends Parser<ArrayList<String>> {

    public FriendUuidParser() {}

    @Override
    public ArrayList<String> parse(String responseString) throws AuthenticationException, TransportException {
        return null;
    }

    public ArrayList<String> parse(JSONArray friends) throws AuthenticationException, TransportException {

        ArrayList<String> result = new ArrayList<String>();

        for (int i = 0; i < friends.length(); i++) {
            // Each entry is converted to text, so the result holds exactly one item per index, in
            // array order.
            result.add(friends.optString(i));
        }

        return result;
    }
}

/*
 * Turns the "venues" array of a venue search response into LocationData objects, one per object
 * element, in array order. Numeric ids are converted to strings, and the "coords" object supplies
 * latitude as the X coordinate and longitude as the Y coordinate. Errors are logged instead of
 * thrown, so the caller always gets a list, possibly empty or partial.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.LocationData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVenueIndexParser extends Parser<ArrayList<LocationData>> {

    private final static String TAG = GetVenueIndexParser.class.getSimpleName();

    @Override
    public ArrayList<LocationData> parse(String responseString)
            throws AuthenticationException, TransportException {

        ArrayList<LocationData> results = new ArrayList<LocationData>();
        try {
            JSONObject response = new JSONObject(responseString);
            if (response != null) {
                JSONArray searchResults = response.optJSONArray("venues");
                if (searchResults != null) {
                    for (int i = 0; i < searchResults.length(); i++) {
                        // Non-object elements come back as null and are skipped, so the result can
                        // be shorter than the array.
                        JSONObject searchResult = searchResults.optJSONObject(i);
                        if (searchResult != null) {

                            // Missing ids default to 0 and are stored as "0". For example, a venue
                            // without "fsid" gets fsid "0", not an empty string.
                            int vid = searchResult.optInt("vid");
                            int fsid = searchResult.optInt("fsid");
                            String name = searchResult.optString("name");
                            String address = searchResult.optString("address");
                            String city = searchResult.optString("city");
                            String state = searchResult.optString("state");

                            JSONObject coords = searchResult.optJSONObject("coords");
                            // optDouble returns NaN when "lat" or "long" is absent or not numeric,
                            // and that NaN is stored unchanged.
                            double xCoord = coords.optDouble("lat");
                            double yCoord = coords.optDouble("long");

                            LocationData result = new LocationData(name);

                            result.setAddress(address);
                            result.setCity(city);
                            result.setVid(String.valueOf(vid));
                            result.setFsid(String.valueOf(fsid));
                            result.setState(state);
                            result.setXCoord(xCoord);
                            result.setYCoord(yCoord);

                            results.add(result);

                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Venues added before the failure stay in the returned list.
            LogUtil.log(TAG, "Error while parsing: ", e);
        }

        return results;
    }

}

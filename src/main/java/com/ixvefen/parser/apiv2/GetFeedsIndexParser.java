/*
 * Turns the "feeds" array of a response into event records, copying each feed's identifiers, URLs,
 * network, dates and timestamp into an EventData. Entries that are not objects are skipped,
 * missing numbers become 0 and missing strings become empty text. Malformed JSON is not swallowed
 * but rethrown as a TransportException, so callers get either a list or an exception.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.EventData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFeedsIndexParser extends Parser<ArrayList<EventData>> {

    private static final String TAG = GetFeedsIndexParser.class.getSimpleName();

    public GetFeedsIndexParser() {
    }

    @Override
    public ArrayList<EventData> parse(String responseString) throws AuthenticationException, TransportException {
        ArrayList<EventData> results = new ArrayList<>();
        try {
            JSONObject response = new JSONObject(responseString);
            JSONArray feeds = response.optJSONArray("feeds");
            LogUtil.log(TAG, new StringBuilder().append(">>>>> SearchEventsParser responseString: ").append(responseString).toString());
            if (feeds != null) {
                for (int i = 0; i < feeds.length(); i++) {
                    JSONObject feed = feeds.optJSONObject(i);
                    if (feed != null) {
                        String upid = feed.optString("upid");
                        String umid = feed.optString("umid");
                        String feedUrl = feed.optString("feedUrl");
                        int vid = feed.optInt("vid");
                        String imgUrl = feed.optString("img");
                        int sourceId = feed.optInt("networkId");
                        int aid = feed.optInt("aid");
                        // Dates and the timestamp are copied exactly as given, with no unit
                        // conversion.
                        long startDate = feed.optLong("startDate");
                        long endDate = feed.optLong("endDate");
                        long timeStamp = feed.optLong("timeStamp");

                        EventData result = new EventData();

                        // Mapping: upid becomes the event id, networkId the subscription id,
                        // feedUrl the subscription URL and timeStamp the creation time.
                        result.setEid(upid);

                        // The literal text "null" leaves umid unset; a missing umid still arrives
                        // as an empty string and is stored.
                        if (!umid.equals("null")) {
                            result.setUmid(umid);
                        }
                        result.setSubscriptionUrl(feedUrl);
                        result.setSubscriptionId(sourceId);
                        result.setAid(aid);
                        result.setVid(vid);
                        result.setStartDate(startDate);
                        result.setEndDate(endDate);
                        result.setCreatedAt(timeStamp);
                        result.setImg(imgUrl);
                        results.add(result);
                    }
                }
            }
            // A response without "feeds" returns the empty list.
            return results;
        } catch (JSONException je) {
            throw new TransportException("GetFeedsIndexParser exception while parse", je);
        }
    }
}

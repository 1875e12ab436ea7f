/*
 * Reads the response's "stream" object into a Stream, taking its id from "uuid", its name from
 * "firstname" and its image from "photo". A missing object or invalid JSON leaves the returned
 * Stream blank.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.Stream;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamParser extends Parser<Stream> {

    private static final String TAG = null;


    @Override
    public Stream parse(String responseString) throws AuthenticationException, TransportException {

        JSONObject responseJSON;

        Stream result = new Stream();

        try {
            responseJSON = new JSONObject(responseString);

            JSONObject stream = responseJSON.optJSONObject("stream");

            if (stream != null) {
                String id = stream.optString("uuid");
                // Only the first name is used; absent keys become empty strings.
                String name = stream.optString("firstname");
                String image = stream.optString("photo");

                result.setSid(id);
                result.setName(name);
                result.setImage(image);

            }
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parse ", e);
        }

        return result;
    }
}

/*
 * Builds a PlanMedia from a response's "planMedia" object. The string entry point only unwraps
 * that object and delegates to the static parse, which PlansVerboseParser also calls directly with
 * array elements. The static method copies the ids, uri, type and times, and picks a thumbnail
 * that falls back to the full image uri.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.PlanMedia;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanMediaParser extends Parser<PlanMedia> {

    private static final String TAG = PlanMediaParser.class.getSimpleName();

    @Override
    public PlanMedia parse(String responseString) throws AuthenticationException, TransportException {
        JSONObject responseJSON;

        PlanMedia result = new PlanMedia();

        try {
            responseJSON = new JSONObject(responseString);

            // Unlike the opt lookups elsewhere, getJSONObject throws when "planMedia" is absent or
            // is not an object. That lands in the catch, and the blank result is returned.
            JSONObject planMedia = responseJSON.getJSONObject("planMedia");

            return parse(planMedia);
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parse plan media ", e);
        }

        return result;
    }

    public static PlanMedia parse(JSONObject planMedia) throws AuthenticationException, TransportException {

        PlanMedia result = new PlanMedia();

        // A null argument, such as a non-object array element passed on from optJSONObject, yields
        // an empty PlanMedia instead of an exception.
        if (planMedia != null) {

            String umid = planMedia.optString("umid");
            String upid = planMedia.optString("upid");
            String uuid = planMedia.optString("uuid");
            String uri = planMedia.optString("uri");
            int type = planMedia.optInt("type");
            // "created" is read as a long, while "timestamp" below is read as an int.
            long createdAt = planMedia.optLong("created");
            int timeStamp = planMedia.optInt("timestamp");

            // Without a thumbnail the full image is used
            String uriThumb = planMedia.optString("thumbnail");
            // optString turns a JSON null into the text "null", so that text is matched here. An
            // absent key gives an empty string, which also falls back to the full image.
            if (uriThumb == null || uriThumb.isEmpty() || uriThumb.equals("null")) {
                uriThumb = uri;
            }

            result.setUmid(umid);
            result.setUpid(upid);
            result.setUuid(uuid);
            result.setUri(uri);
            result.setUriThumb(uriThumb);
            result.setType(type);
            result.setCreatedAt(createdAt);
            result.setTimeStamp(timeStamp);
        }

        return result;
    }
}

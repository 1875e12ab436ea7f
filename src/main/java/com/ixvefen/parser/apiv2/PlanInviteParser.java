/*
 * Turns a response body into one InvitationData by reading the "planInvite" object's fields and
 * copying them onto the result through its setters. Every read uses an opt accessor, so a missing
 * key never throws: strings default to empty text and numbers default to 0.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.InvitationData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanInviteParser extends Parser<InvitationData> {

    private static final String TAG = PlanInviteParser.class.getSimpleName();

    @Override
    public InvitationData parse(String responseString)
            throws AuthenticationException, TransportException {

        // Created up front so callers always receive an object. When the body is not valid JSON or
        // has no "planInvite" object, this blank instance comes back unchanged.
        InvitationData result = new InvitationData();

        JSONObject responseJSON;
        try {
            responseJSON = new JSONObject(responseString);
            JSONObject planInvite = responseJSON.optJSONObject("planInvite");

            if (planInvite != null) {
                String upid = planInvite.optString("upid");
                String uuid = planInvite.optString("uuid");
                String externalContact = planInvite.optString("externalContact");
                // Boxed from optInt, so it is never null; an absent or non-numeric type becomes 0.
                Integer externalType = planInvite.optInt("externalType");
                String externalName = planInvite.optString("externalName");
                String inviter = planInvite.optString("inviter");
                int iid = planInvite.optInt("iid");
                int timeStamp = planInvite.optInt("timestamp");

                result.setUpid(upid);
                result.setUuid(uuid);
                result.setExternalContact(externalContact);
                result.setExternalType(externalType);
                result.setExternalName(externalName);
                result.setInviter(inviter);
                result.setIid(iid);
                // The "timestamp" value is read as an int and stored in the time-status field.
                result.setTimeStatus(timeStamp);
            }
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parsing ", e);
        }

        return result;
    }
}

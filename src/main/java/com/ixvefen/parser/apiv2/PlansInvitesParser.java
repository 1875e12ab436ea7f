/*
 * Converts the "planInvites" array of a response into a list of InvitationData, mapping each
 * element field by field through the data class's setters. The static object parser is also used
 * by PlansVerboseParser for its "invites" array.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.InvitationData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlansInvitesParser extends Parser<ArrayList<InvitationData>> {
    private static final String TAG = PlansInvitesParser.class.getSimpleName();

    @Override
    public ArrayList<InvitationData> parse(String responseString) throws AuthenticationException, TransportException {

        ArrayList<InvitationData> results = new ArrayList<InvitationData>();

        JSONObject responseJSON;
        try {
            responseJSON = new JSONObject(responseString);
            JSONArray planInvites = responseJSON.optJSONArray("planInvites");

            for (int i = 0; planInvites != null && i < planInvites.length(); i++) {
                JSONObject planInvite = planInvites.optJSONObject(i);

                // Non-object elements are skipped rather than producing blank invitations, so the
                // list can be shorter than the array.
                if (planInvite != null) {
                    results.add(parse(planInvite));
                }
            }
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parsing ", e);
        }

        return results;
    }

    /**
     * Expects a non-null object; both callers shown check for null before calling.
     */
    public static InvitationData parse(JSONObject planInvite) {
        InvitationData result = new InvitationData();

        String upid = planInvite.optString("upid");
        // Here the user id comes from "invitee", whereas PlanInviteParser reads "uuid" for the
        // same field.
        String uuid = planInvite.optString("invitee");
        String externalContact = planInvite.optString("externalContact");
        // optInt gives 0 for an absent type, so the boxed value is never null.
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
        result.setTimeStatus(timeStamp);

        return result;
    }
}

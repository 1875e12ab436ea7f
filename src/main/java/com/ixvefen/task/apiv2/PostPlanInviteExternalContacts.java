/*
 * Invites someone outside the app to a plan through the same path and parser as
 * PostPlanInviteCommand; the body names the external contact, its type code and a display name
 * instead of an invitee uuid.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.InvitationData;
import com.ixvefen.parser.apiv2.PlanInviteParser;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPlanInviteExternalContacts extends  PostCannonballRestCommand<InvitationData> {

    public PostPlanInviteExternalContacts(Context context, String upid, String externalContact, int externalContactType, String externalName) {
        super("plan-invites?planInvite=planInvite", context);
        // {"upid": "external id","externalContact": "contact address or phone number","externalType": 1,"externalName": "name"}
        JSONObject json = new JSONObject();
        try {
            json.put("upid", upid);
            json.put("externalContact", externalContact);
            // The server key is "externalType" while the parameter is externalContactType.
            json.put("externalType",externalContactType);
            json.put("externalName", externalName);
        } catch (JSONException e) {
            // As with the app-user invite, a failed put is only printed and the object is still
            // posted.
            e.printStackTrace();
        }

        params.add("planInvite", json.toString());
        parser = new PlanInviteParser();
    }



}

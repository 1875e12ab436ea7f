/*
 * Invites an app user to a plan: the "planInvite" field carries a JSON object naming the plan id
 * and the invitee's uuid, and the reply is parsed as InvitationData.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.InvitationData;
import com.ixvefen.parser.apiv2.PlanInviteParser;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPlanInviteCommand extends PostCannonballRestCommand<InvitationData> {

    public PostPlanInviteCommand(Context context, String upid, String uuid) {
        super("plan-invites?planInvite=planInvite", context);
        // {"invitee": "uuid","upid": "plan id"}

        JSONObject json = new JSONObject();
        try {
            json.put("upid",upid);
            json.put("invitee", uuid);

        } catch (JSONException e) {
            // The exception is only printed, so a partly filled object is still posted.
            e.printStackTrace();
        }

        params.add("planInvite",json.toString());
        parser = new PlanInviteParser();
    }
}

/*
 * Sends a batch of plan invites one request at a time and collects profiles of the invited app
 * users. Each invite with a uuid is posted as an app-user invite followed by a user lookup; each
 * without one is posted as an external-contact invite. The returned list therefore holds only app
 * users, in input order, and external invites add nothing to it.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.InvitationData;

import java.util.ArrayList;

public class PostPlanInvitesCannonballUserCommand extends PostCannonballRestCommand<ArrayList<CannonballUserData>> {


    private ArrayList<InvitationData> invites;

    public PostPlanInvitesCannonballUserCommand(Context context, ArrayList<InvitationData> invites) {
        // The empty path is never requested, because execute only drives other commands.
        super("", context);
        this.invites = invites;
    }

    @Override
    public ArrayList<CannonballUserData> execute(ResultReceiver resultReceiver) {
        ArrayList<CannonballUserData> users = new ArrayList<CannonballUserData>();

        for (InvitationData invite : invites) {
            String uuid = invite.getUuid();

            Context context = App.getContext();
            // A failing sub-command throws out of the loop; invites already sent stay sent.
            if (userFromCannonball(uuid)) {
                new PostPlanInviteCommand(context, invite.getUpid(),uuid).execute(resultReceiver);

                CannonballUserData user = new GetUserCommand(context, uuid).execute(resultReceiver);
                users.add(user);
            } else {
                new PostPlanInviteExternalContacts(context, invite.getUpid(),invite.getExternalContact(),invite.getExternalType(),invite.getExternalName()).execute(resultReceiver);
            }
        }
        return users;
    }


    private boolean userFromCannonball(String uuid) {
        // Both null and "" count as not an app user.
        return uuid != null && !uuid.equals("");
    }

}

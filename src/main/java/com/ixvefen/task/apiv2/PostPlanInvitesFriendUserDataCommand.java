/*
 * Batches plan invites by running one single-invite command per entry inside one execute, so each
 * entry makes its own request with its own retries. Unlike PostPlanInvitesCannonballUserCommand,
 * the result holds the invitation replies themselves, one per input, rather than user profiles.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ixvefen.App;
import com.ixvefen.data.InvitationData;

import java.util.ArrayList;

/**
 * Sends each invite to its app user by uuid, or else as an external-contact invite, and returns
 * the parsed replies in input order. An empty list returns an empty list without any request.
 */
public class PostPlanInvitesFriendUserDataCommand extends PostCannonballRestCommand<ArrayList<InvitationData>> {

    private ArrayList<InvitationData> invites;

    public PostPlanInvitesFriendUserDataCommand(Context context, ArrayList<InvitationData> invites) {
        // The empty path is never posted; execute only runs other commands.
        super("", context);
        this.invites = invites;
    }

    @Override
    public ArrayList<InvitationData> execute(ResultReceiver resultReceiver) {
        ArrayList<InvitationData> users = new ArrayList<InvitationData>();

        for (InvitationData invite : invites) {
            Context context = App.getContext();
            // Built on every pass but executed only when the uuid is empty; construction alone
            // sends nothing.
            PostPlanInviteExternalContacts postPlanInviteExternalContacts = new PostPlanInviteExternalContacts(context,
                                                                                                               invite.getUpid(),
                                                                                                               invite.getExternalContact(),
                                                                                                               invite.getExternalType(),
                                                                                                               invite.getExternalName());
            // TextUtils.isEmpty treats null and "" alike, so either sends the invite through the
            // external-contact route.
            InvitationData invitationData = !TextUtils.isEmpty(invite.getUuid())
                    ? new PostPlanInviteCommand(context, invite.getUpid(), invite.getUuid()).execute(resultReceiver)
                    : postPlanInviteExternalContacts.execute(resultReceiver);
            // A RestClientException from a sub-command ends the loop with earlier invites already
            // on the server and no partial list returned.
            users.add(invitationData);
        }
        return users;
    }
}

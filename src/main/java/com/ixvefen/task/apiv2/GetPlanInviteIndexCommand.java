/*
 * Lists the invitations for a plan, either from the local invitation table or from the
 * plan-invites endpoint, whose results are also stored locally. It then passes all invitee uuids
 * to GetAllUsersCommand at once. When extra is set, it also attaches invitee and inviter users one
 * by one through GetUserCommand. The helper taken at the start of execute is released in the
 * finally block.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.InvitationData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.PlansInvitesParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlanInviteIndexCommand extends GetCannonballRestCommand<ArrayList<InvitationData>> {
	/**
	 * Set to true by the six-argument constructor, so only the seven-argument form can turn off
	 * the per-invite user lookups.
	 */
	private boolean extra;
	private boolean fromDb;
	private String upid;

	public GetPlanInviteIndexCommand(Context context, String user, String plan, Long startMin, Long startMax, boolean fromDb, boolean extra) {
		this(context, user, plan, startMin, startMax, fromDb);
		this.extra = extra;
	}

	public GetPlanInviteIndexCommand(Context context, String user, String plan, Long startMin, Long startMax, boolean fromDb) {
		// The {upid} placeholder gets a value only when plan is non-null.
		super(String.format("plan-invites/index?plan={upid}"), context);
		this.upid = plan;
		extra = true;
		this.fromDb = fromDb;
		if (upid != null) {
			params.put("upid", upid);
		}

		if (startMin != null || startMax != null) {
			JSONObject json = new JSONObject();
			try {
				if (startMin != null) {
					json.put("startMin", startMin);
				}
				if (startMax != null) {
					json.put("startMax", startMax);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		parser = new PlansInvitesParser();
	}

	@Override
	public ArrayList<InvitationData> execute(ResultReceiver resultReceiver) {
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		ArrayList<InvitationData> invites = new ArrayList<>();
		ArrayList<String> usersIds = new ArrayList<>();
		try {
		// fromDb picks the source: a local lookup by plan id, or a network fetch whose rows are
		// then persisted. A SQLException is printed, and the list keeps whatever was gathered.
		if (fromDb) {
			try {
				invites.addAll(helper.getInvitationDao().getInvitationById(upid));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			invites.addAll(super.execute(resultReceiver));
			try {
				helper.getInvitationDao().insertInvitations(invites);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Every invite adds its uuid, including null or empty ones, to the single batch lookup.
		for (InvitationData inv : invites){
			usersIds.add(inv.getUuid());
		}
		GetAllUsersCommand getAllUsersCommand = new GetAllUsersCommand(App.getContext(), usersIds);
		getAllUsersCommand.execute(resultReceiver);

		if (extra) {
			for (InvitationData invite: invites){
				String uuid = invite.getUuid();
				// Invites with no uuid describe an external contact by its contact value and name
				// instead of a server user.
				if (uuid != null && !"".equals(uuid)) {
					GetUserCommand getUserCommand = new GetUserCommand(App.getContext(), uuid);
					CannonballUserData user = getUserCommand.execute(resultReceiver);
					invite.setUser(user);
				} else {
					FriendUserData user = new FriendUserData();
					user.setIsCannonball(false);
					user.setMediumId(invite.getExternalContact());
					user.setName(invite.getExternalName());
				}
				// The inviter is fetched for every invite, whatever kind of invitee it has.
				GetUserCommand getInviterUserCommand = new GetUserCommand(App.getContext(), invite.getInviter());
				CannonballUserData inviterUser=getInviterUserCommand.execute(resultReceiver);
				invite.setUserInviter(inviterUser);
			}
		}

		} finally {
			OpenHelperManager.releaseHelper();
		}
		return invites;
	}
}

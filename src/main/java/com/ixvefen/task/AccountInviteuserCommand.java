/*
 * Builds an invite request for account/inviteuser/. Each friend in the list becomes a JSON object
 * holding its medium type, medium id and name, and the whole array is sent as one string form
 * parameter. The base class posts it, and AccountInviteuserParser turns the reply into a String.
 */
package com.ixvefen.task;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.exceptions.ClientSideTransportException;
import com.ixvefen.parser.AccountInviteuserParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Covers {@code /Account/InviteUser/ } command.
 */
public class AccountInviteuserCommand extends CannonballRestCommand<String> {

    public AccountInviteuserCommand(final Context context, final CannonballUserData userData,
                                    final List<FriendUserData> inviteList) {

        super("account/inviteuser/", context);
        this.parser = new AccountInviteuserParser();

        JSONArray users = new JSONArray();

        try {
            for (FriendUserData memberData : inviteList) {
                JSONObject user = new JSONObject();
                user.put("mediumType", memberData.getMediumType());
                user.put("mediumId", memberData.getMediumId());
                user.put("name", memberData.getName());
                users.put(user);
            }
        } catch (JSONException e) {
            // A JSONException while filling an object is rethrown unchecked, so the constructor
            // either builds the full array or fails.
            throw new ClientSideTransportException("RemoveMemberCommand exception", e);
        }
        // The array is serialized to text here, so the server receives a single "users" value
        // rather than one parameter per friend.
        this.params.add("users",users.toString());
    }
}

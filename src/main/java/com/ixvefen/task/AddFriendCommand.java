/*
 * Adds a contact by posting its uuid as contactuuid to account/addcontact/, and parses the reply
 * with SearchFriendsParser into a list of users.
 */
package com.ixvefen.task;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.parser.SearchFriendsParser;

import java.util.ArrayList;

/**
 * Covers {@code /Account/AddContact/ } command.
 */
public class AddFriendCommand extends CannonballRestCommand<ArrayList<CannonballUserData>> {
    
    public AddFriendCommand(final Context context, final CannonballUserData recipientData, String uuid) {

        super("account/addcontact/", context);

        this.parser = new SearchFriendsParser();
        this.params.add("contactuuid", uuid);
    }
}

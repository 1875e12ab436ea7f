/*
 * Deletes the friend relation for the given user uuid; no parser is set, so the result is null.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

public class DeleteUserFriendsCommand extends DeleteCannonballRestCommand<String> {

    public DeleteUserFriendsCommand(Context context, String uuid) {
        super(String.format("friends?uuid=%s", uuid), context);
    }
}

/*
 * Deletes the notification with the given id; with no parser set, the result is null.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

public class DeleteNotificationCommand extends DeleteCannonballRestCommand<String> {

    public DeleteNotificationCommand(Context context, String nid){
        super(String.format("notifications/nid/%s", nid), context);
    }
}

/*
 * Posts a chat message for a plan, sending plan id, sender uuid, text and creation time in the
 * "planMessage" field, then saves the server's parsed MessageData into the local message table.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.MessageData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.MessageParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPlanMessageCommand extends PostCannonballRestCommand<MessageData> {

    public PostPlanMessageCommand(Context context, MessageData messageData) {
        super("plan-messages?planMessage=planMessage", context);

        JSONObject json = new JSONObject();

        try {
            json.put("upid", messageData.getUpid());
            json.put("uuid", messageData.getUuid());
            // The server key is "text" while the value comes from getMessage.
            json.put("text", messageData.getMessage());
            json.put("created", messageData.getCreatedAt());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.add("planMessage", json.toString());
        parser = new MessageParser();
    }

    @Override
    public MessageData execute(ResultReceiver resultReceiver) {

        // The helper is taken before the network call; its releaseHelper is in the finally of the
        // later try.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

        MessageData messageData =  super.execute(resultReceiver);

        try {
            // Stores the object parsed from the reply rather than the one passed in, so the local
            // row holds what the server returned.
            databaseHelper.getMessageDao().insertMessage(messageData);
        } catch (SQLException e) {
            e.printStackTrace();
            // A database error is printed and the posted message is still returned.
            return messageData;
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return messageData;
    }
}

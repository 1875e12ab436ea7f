/*
 * Requests the plans of the mine, invites, friends and external groups that fall within the next
 * day, at most 100, and parses them into a list of events with GetFilledPlansParser.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.EventData;
import com.ixvefen.parser.apiv2.GetFilledPlansParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFilledPlansCommand extends GetCannonballRestCommand<ArrayList<EventData>> {

    public GetFilledPlansCommand(Context context) {
        super("plans/index/v/2047/groups/[\"mine\",\"invites\",\"friends\",\"external\"]/time/{time}/limit/100", context);
        long secs = System.currentTimeMillis() / 1000;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("endMin", secs);
            // The window runs from now to 86400 seconds later; with secs = 1000, endMin is 1000
            // and startMax is 87400.
            jsonParams.put("startMax", secs + 86400);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("time", jsonParams.toString());

        parser = new GetFilledPlansParser();

    }
}

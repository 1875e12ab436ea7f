/*
 * Creates a plan alert: posts the event's eid as "upid" with a timeDiff offset in the "planAlert"
 * field and parses the reply as a PlanAlert.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanAlert;
import com.ixvefen.parser.apiv2.PlanAlertParser;

public class PostPlanAlertCommand extends PostCannonballRestCommand<PlanAlert> {


    public PostPlanAlertCommand(Context context, EventData eventData, int timeDiff) {
        super("plan-alerts",context);

        JSONObject paramJSON = new JSONObject();

        try {
            paramJSON.put("upid", eventData.getEid());
            paramJSON.put("timeDiff", timeDiff);
        } catch (JSONException e) {
            // A JSON failure makes construction throw instead of posting a partial body.
            throw new RuntimeException(e);
        }

        params.add("planAlert", paramJSON.toString());
        parser = new PlanAlertParser();
    }

    @Override
    public PlanAlert execute(ResultReceiver resultReceiver) {
        // Plain delegation; the returned alert is not stored locally.
        return super.execute(resultReceiver);
    }
}

/*
 * Posts a new activity name as a JSON string in the "activity" form field and parses the reply
 * into a CannonballActivity through the inherited retrying POST.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.CannonballActivity;
import com.ixvefen.parser.apiv2.ActivityParser;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PostActivityCommand extends PostCannonballRestCommand<CannonballActivity> {

    public PostActivityCommand(Context context,String activityName) {
        super("activities?activity", context);
        // {"name": String}

        JSONObject activity = new JSONObject();

        // A JSONException is only logged, so the request still goes out with whatever the object
        // holds, at worst "{}".
        try {
            activity.put("name", activityName);
        } catch (JSONException e) {
            LogUtil.log(PostActivityCommand.class.getSimpleName(), "Error while making JSON object ", e);
            e.printStackTrace();
        }


        params.add("activity", activity.toString());
        parser = new ActivityParser();

    }
}

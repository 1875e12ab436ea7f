/*
 * Builds the request for the user's plans across four groups, limited to 100 by the path, with a
 * time filter and the last request timestamp. Constructing it stores the current time in seconds
 * in shared preferences, even if the request never runs. GetFilledPlansParser reads the answer.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvefen.data.EventData;
import com.ixvefen.parser.apiv2.GetFilledPlansParser;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**Hardcoded command that used to get plans I created*/
public class GetPlansIndexMeCommand extends GetCannonballRestCommand<ArrayList<EventData>> {
    private static final String TAG = GetPlansIndexMeCommand.class.getSimpleName();

    public GetPlansIndexMeCommand(Context context, Long min, Long max, Double lat, Double longt, Float radius, long timestamp, String... groups) {
        super("plans/index/v/2047/groups/[\"mine\",\"invites\",\"friends\",\"external\"]/time/{time}/limit/100",
                context);
        SharedPreferences preferences = context.getSharedPreferences(
                "default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously; a clock at 1,700,000,000,123 ms stores 1,700,000,000.
        editor.putLong("lastRequestTimestamp",(System.currentTimeMillis()/1000));
        editor.commit();

        JSONArray groupsParam = new JSONArray();
        JSONObject time = new JSONObject();
        if (groups != null) {
            for (String group : groups) {
                groupsParam.put(group);
            }
        }
        try {
            // min is sent under endMin and max under startMax, and a null bound is left out.
            if (min != null) time.put("endMin", min);
            if (max != null) time.put("startMax", max);
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while put params to time", e);
        }
        params.put("time", time.toString());
        // The value read from shared preferences before this constructor ran, not the one just
        // stored.
        params.put("timestamp",timestamp);
        parser = new GetFilledPlansParser();
    }
}

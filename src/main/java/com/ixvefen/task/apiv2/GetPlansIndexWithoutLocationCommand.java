/*
 * Fetches plans for four groups, limited to ten by the path and filtered only by time, then
 * answers from the database instead of from the parsed list. GetFilledPlansParser reads the
 * response, and the raw text kept in shared preferences is written into the database. The ids of
 * stored events owned by the current user are then passed to GetPlansFromBase.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.EventData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.GetFilledPlansParser;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hardcoded command that used to get Plans index without location.
 */

public class GetPlansIndexWithoutLocationCommand extends GetCannonballRestCommand<ArrayList<EventData>> {
    private static final String TAG = GetPlansIndexWithoutLocationCommand.class.getSimpleName();

    public GetPlansIndexWithoutLocationCommand(Context context, Long min, Long max, String... groups) {
        super("plans/index/v/2047/groups/[\"mine\",\"invites\",\"friends\",\"external\"]/time/{time}/limit/10",
                context);

        JSONObject time = new JSONObject();
        try {
            // min goes under endMin and max under startMax, and a null bound is left out.
            if (min != null) time.put("endMin", min);
            if (max != null) time.put("startMax", max);
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while put params to time", e);
        }
        params.put("time", time.toString());

        parser = new GetFilledPlansParser();
    }

    @Override
    public ArrayList<EventData> execute(ResultReceiver callback) {
        // The request runs first and its answer is stored. The value returned is then built by
        // GetPlansFromBase from the ids of stored events.
        ArrayList<EventData> list = super.execute(callback);
        // The stored response text is read from shared preferences, with an empty default, so it
        // depends on the parser having stored it during super.execute.
        DataUtil.saveDataToDatabase(App.getContext(), App.getContext()
                .getSharedPreferences(GetFilledPlansParser.RESPONSE_STRING, 0).getString("responseString", ""));
        DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        ArrayList<String> eventIds = new ArrayList<>();
        try {
            QueryBuilder<EventData, Integer> friendsEventsQb =
                    helper.getEventDao().queryBuilder();

            // Selects every stored event whose uuid column equals the current user's uuid, not
            // only those from this response.
            friendsEventsQb.where().eq("uuid",
                    LoginManager.getInstance().getCurrentUserData().getUuid());
            List<EventData> friendsEvents = friendsEventsQb.query();
            for(EventData friendEvent: friendsEvents){
                eventIds.add(friendEvent.getEid());
            }
        } catch (SQLException e) {
            // A failing query adds no ids, so GetPlansFromBase receives an empty list.
            e.printStackTrace();
        }finally {
            OpenHelperManager.releaseHelper();
        }
        return GetPlansFromBase.getEventsFromBase(eventIds);
    }
}

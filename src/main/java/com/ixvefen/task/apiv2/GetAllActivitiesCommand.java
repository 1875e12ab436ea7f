/*
 * Fetches several activities in one request, stores them in the local table and returns them.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.amazonaws.util.json.JSONArray;
import com.ixvefen.App;
import com.ixvefen.data.CannonballActivity;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.ActivitiesParser;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class GetAllActivitiesCommand extends GetCannonballRestCommand<ArrayList<CannonballActivity>> {

    private static final String TAG = GetAllActivitiesCommand.class.getSimpleName();

    public GetAllActivitiesCommand(Context context, ArrayList<Integer> aids) {
        super("activities/index?ids={aid}", context);
        // The ids are sent as one JSON array string; for example the ids 3 and 7 become "[3,7]" in
        // the ids query parameter.
        JSONArray json = new JSONArray(aids);
        params.put("aid", json.toString());
        parser = new ActivitiesParser();
    }

    @Override
    public ArrayList<CannonballActivity> execute(ResultReceiver receiver) {
        DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

        ArrayList<CannonballActivity> result = new ArrayList<CannonballActivity>();

        try {
            LogUtil.log(TAG, String.valueOf(result));
            // A failed request throws out of the method before anything is stored, and the helper
            // is released in the finally block.
            result = super.execute(receiver);
            helper.getCannonballActivityDao().insertActivities(result);

        } catch (SQLException e) {
            e.printStackTrace();
            // When storing fails, the request is sent again and that second result is returned
            // without being stored.
            result = super.execute(receiver);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return result;
    }
}

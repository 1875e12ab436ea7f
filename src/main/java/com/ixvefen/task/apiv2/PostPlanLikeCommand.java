/*
 * Likes a plan: posts the event's eid as "upid" in the "planLike" field, then saves the returned
 * PlanLike to the local database. The network step runs first, so a failed post throws before the
 * database is opened.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.SinglePlanLikeParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class PostPlanLikeCommand extends PostCannonballRestCommand<PlanLike> {
    public PostPlanLikeCommand(Context context, EventData event) {
        super("plan-likes", context);

        JSONObject paramJSON = new JSONObject();

        try {
            paramJSON.put("upid",event.getEid());
        } catch (JSONException e) {
            // A JSON failure aborts construction rather than posting an empty body.
            throw new RuntimeException(e);
        }

        params.add("planLike", paramJSON.toString());
        parser = new SinglePlanLikeParser();
    }

    @Override
    public PlanLike execute(ResultReceiver resultReceiver) {

        PlanLike planLike = super.execute(resultReceiver);

        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        try {
            // ORMLite's createOrUpdate inserts a new row or overwrites the row with the same id,
            // so a reply whose id is already stored replaces that row instead of duplicating it.
            databaseHelper.getPlanLikeDao().createOrUpdate(planLike);
        } catch (SQLException e) {
            e.printStackTrace();
            // A database error is only printed; the caller still gets the server's like.
            return planLike;
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return planLike;
    }
}

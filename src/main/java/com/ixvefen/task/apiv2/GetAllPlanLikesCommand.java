/*
 * Fetches the likes for a batch of plans and mirrors them into the local like table. Each plan's
 * likes are grouped by plan id and set on the plan objects passed to the constructor. Stored likes
 * missing from the reply are then deleted.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.db.dao.PlanLikeDao;
import com.ixvefen.parser.apiv2.PlanLikesParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class GetAllPlanLikesCommand extends GetCannonballRestCommand<ArrayList<PlanLike>> {

    private static final String PARAM_NAME = "planIdsJsonList";

    private ArrayList<EventData> plans;

    public GetAllPlanLikesCommand(Context context, ArrayList<EventData> plans) {
        super(String.format("plan-likes/index?upid={%s}", PARAM_NAME), context);

        this.plans = plans;

        final JSONArray planIdsJsonList = new JSONArray();

        for (EventData plan : plans) {
            // Calendar events and plans whose id starts with "FB_ID_" are left out of the request.
            if (!plan.isCalendarEvent() && !(plan.getEid().startsWith("FB_ID_"))) {
                planIdsJsonList.put(plan.getEid());
            }
        }

        params.put(PARAM_NAME, planIdsJsonList.toString());

        parser = new PlanLikesParser();
    }

    @Override
    public ArrayList<PlanLike> execute(ResultReceiver receiver) {
        // If the request throws, the helper is never acquired, so there is nothing to release.
        final ArrayList<PlanLike> result = super.execute(receiver);
        final DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        final HashMap<String, List<PlanLike>> sortedResult = new HashMap<String, List<PlanLike>>();
        final ArrayList<Integer> planLikesIds = new ArrayList<Integer>();

        try {
            final PlanLikeDao planLikeDao = helper.getPlanLikeDao();

            // Each like is saved and added to its plan's group in the map.
            for (PlanLike planLike : result) {
                planLikesIds.add(planLike.getId());
                final String key = planLike.getPlanId();
                if (sortedResult.containsKey(key) == false) {
                    sortedResult.put(key, new ArrayList<PlanLike>());
                }
                sortedResult.get(key).add(planLike);

                planLikeDao.createOrUpdate(planLike);
            }

            for (EventData event : plans) {
                // A plan with no like in the reply gets null from the map, not an empty list.
                event.setLikes(sortedResult.get(event.getEid()));
            }

            // Remove stored likes that the server no longer returns
            if (planLikesIds.size() > 0) {
                final DeleteBuilder<PlanLike, Integer> deleteBuilder = planLikeDao.deleteBuilder();
                deleteBuilder.where().notIn("id", planLikesIds);
                deleteBuilder.delete();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return result;
    }
}

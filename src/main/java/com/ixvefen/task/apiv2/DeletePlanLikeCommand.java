/*
 * Removes the current user's like from a plan on the server and then from the local like table.
 * The constructor finds that like among the plan's likes and puts its id in the path; execute does
 * nothing remote when no such like is found and always returns the plan's eid.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class DeletePlanLikeCommand extends DeleteCannonballRestCommand<String> {

    private EventData mEvent;

    /**
     * Stays -1 when the plan has no like by the current user; it is then still placed in params,
     * but execute skips the request.
     */
    private int planLikeId = -1;
    private static final String PARAM_NAME = "planLikeId";
    private static final int INVALID_EVENT = -1;

    public DeletePlanLikeCommand(Context context, EventData event) {
        super(String.format("plan-likes/plid/{%s}", PARAM_NAME), context);

        mEvent = event;

        if (event.getLikes().size() > 0) {
            final String uuid = LoginManager.getInstance().getCurrentUserData().getUuid();

            // Find the current user's like on this event
            for (PlanLike pl : event.getLikes()) {
                // Only the first like whose user id equals the current user's uuid is used.
                if (pl.getUserId().equals(uuid)) {
                    planLikeId = pl.getId();
                    break;
                }
            }
            params.put(PARAM_NAME, planLikeId);
        } else {
            params.put(PARAM_NAME, planLikeId);
        }
    }

    @Override
    public String execute(ResultReceiver receiver) {
        if (planLikeId != INVALID_EVENT) {
            // If the request fails, the RestClientException propagates, so the local row is
            // deleted only after the server call succeeds.
            super.execute(receiver);

            DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
            try {
                helper.getPlanLikeDao().deleteById(planLikeId);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }

        return mEvent.getEid();
    }
}

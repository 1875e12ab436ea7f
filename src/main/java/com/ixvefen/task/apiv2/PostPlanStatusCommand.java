/*
 * Sets the user's status on a plan and mirrors it locally. The constructor builds a "planStatus"
 * field and, when the event is shared anywhere, a "notifyto" field plus a "loc" field for
 * Foursquare. execute posts these, stores the returned status and the current user, then copies
 * the status onto the stored event. The database helper is acquired first and released in the
 * outer finally, so it is freed even when the post throws.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.PlanStatusParser;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPlanStatusCommand extends PostCannonballRestCommand<PlanStatus> {
    private static final String TAG = PostPlanStatusCommand.class.getSimpleName();

    /**
     * statusType and planStatusVisibility are sent exactly as given.
     */
    public PostPlanStatusCommand(Context context, EventData eventData, int statusType, int planStatusVisibility) {
        super("plan-status?planStatus=planStatus", context);

        JSONObject planStatus = new JSONObject();

        try {
            planStatus.put("upid", eventData.getEid());
            planStatus.put("status", statusType);
            planStatus.put("visibility", planStatusVisibility);
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while put params to plan status ", e);
        }
        params.add("planStatus", planStatus.toString());

        // When no share flag is set, neither notifyto nor loc is sent.
        if (eventData.getShareFacebook() || eventData.getShareTwitter() || eventData.isShareFoursquare()) {
            JSONObject notifyto = new JSONObject();

            try {
                // Only true flags get a key: Facebook and Foursquare on with Twitter off gives
                // {"fb":true,"fs":true}.
                if (eventData.getShareFacebook()) {
                    notifyto.put("fb", eventData.getShareFacebook());
                }if (eventData.getShareTwitter()) {
                    notifyto.put("tw", eventData.getShareTwitter());
                }if (eventData.isShareFoursquare()) {
                    notifyto.put("fs", eventData.isShareFoursquare());
                    JSONObject loc = new JSONObject();
                    // lat takes the X coordinate and long the Y coordinate of the event's
                    // location; the radius is fixed at 1.
                    loc.put("lat", eventData.getLocation().getXCoord());
                    loc.put("long", eventData.getLocation().getYCoord());
                    loc.put("radius", 1);
                    // loc is a separate form field, not a member of notifyto.
                    params.add("loc", loc.toString());
                }
            } catch (JSONException e) {
                // A failure here still posts notifyto with the keys set before it.
                LogUtil.log(TAG, "Error while put params to notifyto ", e);
            }
            params.add("notifyto", notifyto.toString());
        }
        parser = new PlanStatusParser();
    }

    @Override
    public PlanStatus execute(ResultReceiver resultReceiver) {

        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        try {

        PlanStatus planStatus =  super.execute(resultReceiver);

        EventData eventData = null;
        try {
            // If any of these three steps throws, the later ones are skipped and eventData stays
            // null, so the event is left unchanged while the status is still returned.
            databaseHelper.getStatusDao().insertStatus(planStatus);
            // The status's owner, so GetPlansFromBase finds the user of this status.
            databaseHelper.getUserDao().insertUser(LoginManager.getInstance().getCurrentUserData());
            eventData = databaseHelper.getEventDao().getEventById(planStatus.getUpid());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (eventData != null) {

            // The numeric status is stored on the event as decimal text, e.g. 3 becomes "3".
            eventData.setStatus(String.valueOf(planStatus.getStatus()));

            // A subscription id of -1 leaves the event's uuid untouched.
            if (eventData.getSubscriptionId() != -1) {
                // Status 3 or 4 copies the status owner's uuid onto the event; any other status
                // clears it, e.g. 1 gives "".
                if (String.valueOf(planStatus.getStatus()).equals("3") || String.valueOf(planStatus.getStatus()).equals("4")) {
                    eventData.setUuid(planStatus.getUuid());
                } else {
                    eventData.setUuid("");
                }
            }

            try {
                databaseHelper.getEventDao().update(eventData);
            } catch (SQLException e) {
                // A failed update is only printed; the post has already succeeded.
                e.printStackTrace();
            }
        }

        return planStatus;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

}

/*
 * Creates a plan on the server and builds its local record. The constructor packs activity, venue,
 * dates, external id, optional slave uuid, challenge flag and repeat rule into the "plan" field.
 * execute posts it, merges fields from the original event into the parsed reply, inserts the
 * event, posts an attending or checked-in status through PostPlanStatusCommand, then refreshes the
 * event with GetEventInformationCommand and updates the stored row. The insert must precede the
 * status command, since that command looks the stored event up to copy the status onto it.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.PlanParser;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPlansCommand extends PostCannonballRestCommand<EventData> {

    private static final String TAG = PostPlansCommand.class.getSimpleName();
    /**
     * Visibility value sent with the status posted right after creation.
     */
    private static final int    PLAN_STATUS_VISIBILITY_ONLY_FRIENDS = 5000;

    /**
     * The caller's event, kept so execute can copy its external ids, share flags and location onto
     * the parsed reply.
     */
    private EventData rawEvent;
    /**
     * Chooses checked-in rather than attending for the status posted after creation.
     */
    private boolean checkin;

    public PostPlansCommand(Context context,EventData eventData, boolean ifCheckin) {
        super("plans?plan=plan", context);

        checkin = ifCheckin;
        rawEvent = eventData;

        JSONObject plan = new JSONObject();
        JSONObject repeat = new JSONObject();


        // params:
        //         {"aid": "activity id","vid": "venue id","startDate": "dateTime","endDate": "dateTime","externalId": "external id","repeat": {"end": dateTime,"frequency": "daily|weekly|monthly|yearly","every": 1,"dayOfWeek": null,"dayOfMonth": null}}
        //         {"aid": "activity id","vid": "venue id","startDate": "dateTime","endDate": "dateTime","externalId": "external id",}
        //         "slaveUuid": "if exists",
        //         "flag": "challenge" (optional),


        try {
            plan.put("aid", eventData.getAid());
            plan.put("vid", eventData.getVid());
            plan.put("startDate", eventData.getStartDate());
            plan.put("endDate", eventData.getEndDate());
            // The event's eid is sent as externalId.
            plan.put("externalId" , eventData.getEid());
            // slaveUuid is sent only when the event has a stream, using that stream's sid.
            if (eventData.getMyStream() != null) {
                plan.put("slaveUuid",eventData.getMyStream().getSid());
            }
            if (eventData.getIsChallenge()) {
                plan.put("flag", "challenge");
            }

            // A repeat option of 0 sends no repeat object at all.
            if (eventData.getRepeatOption() != 0) {

                String frequency = null;
                // 1 to 4 map to daily, weekly, monthly and yearly; any other non-zero value leaves
                // frequency null, and org.json's put with a null value drops the key, so repeat is
                // then sent without frequency.
                switch (eventData.getRepeatOption()) {

                    case 1:
                        frequency = "daily";
                        break;
                    case 2:
                        frequency = "weekly";
                        break;
                    case 3:
                        frequency = "monthly";
                        break;
                    case 4:
                        frequency = "yearly";
                        break;
                }

                repeat.put("end", eventData.getEndRepeatDate());
                repeat.put("frequency", frequency);
                repeat.put("every",1);
                // JSONObject.NULL makes the key appear as null in the JSON instead of being
                // omitted.
                repeat.put("dayOfWeek",JSONObject.NULL);
                repeat.put("dayOfMonth",JSONObject.NULL);
                plan.put("repeat", repeat);
            }


        } catch (JSONException e) {
            // Only logged; the plan is still posted with the keys set so far.
            LogUtil.log(TAG, "Error while put params to plan");
        }


        params.add("plan", plan.toString());
        parser = new PlanParser();
    }

    @Override
    public EventData execute(ResultReceiver resultReceiver) {
        // A failed post throws here, before any local change.
        EventData eventData = super.execute(resultReceiver);

        // External ids are copied only when present, so a null on the original does not overwrite
        // the reply's value.
        if (rawEvent.getG_eid() != null) {
            eventData.setG_eid(rawEvent.getG_eid());
        } if (rawEvent.getFb_eid() != null) {
            eventData.setFb_eid(rawEvent.getFb_eid());
        }
        // Share flags and location must be on eventData before PostPlanStatusCommand is built,
        // because its constructor reads them to build notifyto and loc.
        eventData.setShareFacebook(rawEvent.getShareFacebook());
        eventData.setShareTwitter(rawEvent.getShareTwitter());
        eventData.setShareFoursquare(rawEvent.isShareFoursquare());

        eventData.setLocation(rawEvent.getLocation());

        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        try {
            // Inserted first so the status command can find this event and update its status.
            databaseHelper.getEventDao().insertEvent(eventData);

            if (checkin) {
                // The status command takes and releases its own helper; OpenHelperManager counts
                // these acquisitions, so the nested use stays balanced with this method's release.
                PostPlanStatusCommand postPlanStatusCommand = new PostPlanStatusCommand(App.getContext(), eventData, PlanStatus.STATUS_CHECKED_IN, PLAN_STATUS_VISIBILITY_ONLY_FRIENDS);
                postPlanStatusCommand.execute(resultReceiver);
            } else {
                PostPlanStatusCommand postPlanStatusCommand = new PostPlanStatusCommand(App.getContext(), eventData, PlanStatus.STATUS_ATTENDING, PLAN_STATUS_VISIBILITY_ONLY_FRIENDS);
                postPlanStatusCommand.execute(resultReceiver);
            }

            GetEventInformationCommand getEventInformationCommand = new GetEventInformationCommand(App.getContext(), eventData, false);
            // eventData is replaced by the fetched details, and that object is what gets updated
            // and returned.
            eventData = getEventInformationCommand.execute(resultReceiver);

            databaseHelper.getEventDao().update(eventData);
        } catch (SQLException e) {
            LogUtil.log(TAG, "Error while insert or update event", e);
            // On a database error the caller receives eventData as it stood when the error
            // occurred.
            return eventData;
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return eventData;
    }
}

/*
 * Parses a combined response that holds plans together with related activities, venues, invites,
 * plan statuses, messages, media, users and likes. Every record is written to the local database
 * through the DatabaseHelper DAOs with createOrUpdate. Only the plans come back as EventData; the
 * other records are stored as a side effect. The helper is acquired at the start and released in
 * the finally block, so the two calls stay paired whatever happens during parsing.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.App;
import com.ixvefen.data.CannonballActivity;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.InvitationData;
import com.ixvefen.data.LocationData;
import com.ixvefen.data.MessageData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.DateUtil;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlansVerboseParser extends Parser<ArrayList<EventData>> {
    private static final String TAG = PlansVerboseParser.class.getSimpleName();

    @Override
    public ArrayList<EventData> parse(String responseString) throws AuthenticationException, TransportException {

        // Result
        ArrayList<EventData> results = new ArrayList<EventData>();
        // Obtained from OpenHelperManager. Every path ends in releaseHelper below, which keeps
        // OrmLite's helper usage count balanced.
        DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

        // Parse
        JSONObject responseJSON;
        try {
            responseJSON = new JSONObject(responseString);
            JSONArray plans = responseJSON.optJSONArray("plans");
            // Each related array may be absent; a null array just skips its loop.
            JSONArray activities = responseJSON.optJSONArray("activities");
            JSONArray venues = responseJSON.optJSONArray("venues");
            JSONArray invites = responseJSON.optJSONArray("invites");
            JSONArray planStatuses = responseJSON.optJSONArray("planStatuses");
            JSONArray messages = responseJSON.optJSONArray("messages");
            JSONArray media = responseJSON.optJSONArray("media");
            JSONArray users = responseJSON.optJSONArray("users");
            JSONArray likes = responseJSON.optJSONArray("likes");

            // Without a "plans" array nothing is stored at all, even when the related arrays are
            // present.
            if (plans != null) {
                for (int i = 0; i < plans.length(); i++) {
                    JSONObject planJSON = plans.optJSONObject(i);

                    EventData event = new PlanParser().parse(planJSON);

                    // Replaces the fixed default image that PlanParser set with one chosen from
                    // the start date.
                    event.setDefaultImage(DateUtil.getDefaultImage(App.getContext(), event.getStartDate()));
                    event.setStatus(String.valueOf("3"));

                    // The event is saved before the related arrays are processed, and is added to
                    // the results only once the save returns.
                    helper.getEventDao().createOrUpdate(event);
                    results.add(event);

                    // These loops sit inside the plan loop, so each related array is written once
                    // per plan. With three plans, every activity is upserted three times, and
                    // createOrUpdate turns the repeats into updates of the same rows.
                    if(activities != null){
                        for (int j = 0; j < activities.length(); j++) {
                            JSONObject activityJSON = activities.optJSONObject(j);
                            CannonballActivity activity = new ActivityParser().parse(activityJSON);
                            helper.getCannonballActivityDao().createOrUpdate(activity);
                        }
                    }

                    if(venues != null){
                        for (int j = 0; j < venues.length(); j++) {
                            JSONObject venueJSON = venues.optJSONObject(j);
                            // Venue and invite elements are null-checked, and the other arrays
                            // pass their elements straight to their parsers.
                            if (venueJSON != null) {
                                LocationData venue = GetVenuesIdParser.parse(venueJSON);
                                helper.getLocationDao().createOrUpdate(venue);
                            }
                        }
                    }

                    if (planStatuses != null) {
                        for (int j = 0; j < planStatuses.length(); j++) {
                            JSONObject statusesJSON = planStatuses.optJSONObject(j);
                            // A new PlanStatusParser is used for each element; a non-object
                            // element becomes an empty record that is still saved.
                            PlanStatus planStatus = (new PlanStatusParser()).parse(statusesJSON);
                            helper.getStatusDao().createOrUpdate(planStatus);
                        }
                    }

                    if (invites != null) {
                        for (int j = 0; j < invites.length(); j++) {
                            JSONObject inviteJSON = invites.optJSONObject(j);
                            if (inviteJSON != null) {
                                InvitationData invite = PlansInvitesParser.parse(inviteJSON);
                                helper.getInvitationDao().createOrUpdate(invite);
                            }
                        }
                    }

                    if (messages != null) {
                        for (int j = 0; j < messages.length(); j++) {
                            MessageData message = GetPlanMessageParser.parse(messages.optJSONObject(j));
                            helper.getMessageDao().createOrUpdate(message);
                        }
                    }

                    if(media != null){
                        for(int j = 0; j < media.length(); j++) {
                            PlanMedia planMedia = PlanMediaParser.parse(media.optJSONObject(j));
                            helper.getPlanMediaDao().createOrUpdate(planMedia);
                        }
                    }

                    if (users != null) {
                        for (int j = 0; j < users.length(); j++) {
                            CannonballUserData user = UserParser.parse(users.optJSONObject(j));
                            // A fresh random default avatar is assigned on every pass, so with
                            // several plans the stored avatar is the one from the last pass.
                            user.setDefaultAvatar(DateUtil.getRandomAvatar());
                            helper.getUserDao().createOrUpdate(user);
                        }
                    }

                    if(likes != null){
                        for(int j = 0; j < likes.length(); j++) {
                            PlanLike planLike = SinglePlanLikeParser.parse(likes.optJSONObject(j));
                            helper.getPlanLikeDao().createOrUpdate(planLike);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catching Exception also covers database and runtime failures. Processing stops at
            // the first failure, but rows already written stay in the database and events already
            // added are still returned.
            LogUtil.log(TAG, "Error while parsing: ", e);
        } finally {
            // Runs on success and on failure alike, matching the getHelper call above.
            OpenHelperManager.releaseHelper();
        }

        // Return
        return results;
    }

    public EventData parse(JSONObject plan) throws AuthenticationException, TransportException {
        return parsePlan(plan);
    }

    private EventData parsePlan(JSONObject plan) {
        // Result
        EventData result = new EventData();

        return result;
    }
}

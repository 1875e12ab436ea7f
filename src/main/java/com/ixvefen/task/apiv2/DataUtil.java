/*
 * Stores or assembles the plan data carried in one server reply. saveDataToDatabase writes each
 * section of the reply (plans with their occurrences, activities, media, venues, users, statuses,
 * invites and messages) to the local database through the shared helper, which it always releases
 * when done. alignAllPlans parses the same kinds of sections into in-memory lists and then joins
 * them onto each parsed plan by matching ids. It also marks the plans the current user liked and
 * sets that user's status. Parse errors are logged and do not propagate, so callers get partial
 * results rather than an exception.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballActivity;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.EventOcurrence;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.InvitationData;
import com.ixvefen.data.LocationData;
import com.ixvefen.data.MessageData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.ActivitiesParser;
import com.ixvefen.parser.apiv2.GetPlanMessageParser;
import com.ixvefen.parser.apiv2.GetVenuesIdParser;
import com.ixvefen.parser.apiv2.PlanMediaParser;
import com.ixvefen.parser.apiv2.PlansInvitesParser;
import com.ixvefen.parser.apiv2.PlansParser;
import com.ixvefen.parser.apiv2.PlansStatusParser;
import com.ixvefen.parser.apiv2.SinglePlanLikeParser;
import com.ixvefen.parser.apiv2.UserParser;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtil {

    private static final String TAG = DataUtil.class.getSimpleName();

    /**
     * Sections are written in a fixed order: plans with occurrences, activities, media, venues,
     * users, statuses, invites, then messages. Any exception ends the whole try block, so a
     * failure in one section skips every later section. Every exception is caught here, and the
     * helper is released in the finally block whatever happens.
     */
    public static void saveDataToDatabase(Context context, String responseString) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        ArrayList<EventData> eventsList = new ArrayList<EventData>();

        try {
            // Parsed only so the array sections below can be read from it; the plan, activity and
            // status parsers are handed the raw string instead.
            JSONObject response = new JSONObject(responseString);

            PlansParser plansParser = new PlansParser();
            eventsList = plansParser.parse(responseString);

            for (EventData eventData : eventsList) {
                helper.getEventDao().createOrUpdate(eventData);
                // Save the occurrence
                for (EventOcurrence eventOccurence : eventData.getEventOcurrences()) {
                    helper.getEventOcurrenceDao().createOrUpdate(eventOccurence);
                }
            }

            ActivitiesParser activitiesParser = new ActivitiesParser();
            ArrayList<CannonballActivity> activitiesList = activitiesParser.parse(responseString);

            for (CannonballActivity cannonballActivity : activitiesList) {
                helper.getCannonballActivityDao().createOrUpdate(cannonballActivity);
            }

            //Media
            JSONArray media = response.optJSONArray("media");
            // optJSONArray gives null when the key is missing or is not an array, so each array
            // section is optional.
            if (media != null) {
                for (int i = 0; i < media.length(); i++) {
                    PlanMedia planMedia = PlanMediaParser.parse(media.getJSONObject(i));
                    helper.getPlanMediaDao().createOrUpdate(planMedia);
                }
            }
            // Plan Venue/Location
            JSONArray venues = response.optJSONArray("venues");
            if (venues != null) {
                for (int i = 0; i < venues.length(); i++) {
                    JSONObject venueJSON = venues.optJSONObject(i);
                    // Venue entries that are not objects are skipped, while in the media, users,
                    // invites and messages loops getJSONObject throws a JSONException on such an
                    // entry, which ends the method.
                    if (venueJSON != null) {
                        LocationData venueDto = GetVenuesIdParser.parse(venueJSON);
                        helper.getLocationDao().createOrUpdate(venueDto);
                    }
                }
            }
            // Users
            JSONArray users = response.optJSONArray("users");
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    CannonballUserData usersDto = UserParser.parse(users.getJSONObject(i));
                    helper.getUserDao().createOrUpdate(usersDto);
                }
            }

            //Status
            PlansStatusParser planStatusParser = new PlansStatusParser();
            ArrayList<PlanStatus> planStatusList = planStatusParser.parse(responseString);;

            for (PlanStatus planStatus : planStatusList) {
                helper.getStatusDao().createOrUpdate(planStatus);
            }

            //Invitions
            JSONArray invitions = response.optJSONArray("invites");
            if (invitions != null) {
                for (int i = 0; i < invitions.length(); i++) {
                    InvitationData invitationData = PlansInvitesParser.parse(invitions.getJSONObject(i));
                    helper.getInvitationDao().createOrUpdate(invitationData);
                }
            }

            // Messages
            JSONArray mesages = response.optJSONArray("messages");
            if (mesages != null) {
                for (int i = 0; i < mesages.length(); i++) {
                    MessageData messageData = GetPlanMessageParser.parse(mesages.getJSONObject(i));
                    helper.getMessageDao().createOrUpdate(messageData);
                }
            }
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parse ", e);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns the parsed plans with related data attached, matching on ids by linear scans. A
     * JSONException is logged and the lists filled before it are still aligned and returned, so a
     * broken reply can give an empty or partly filled list.
     */
    public static ArrayList<EventData> alignAllPlans(Context context, String responseString) {

        // For one result
        ArrayList<EventData> eventsList = new ArrayList<EventData>();
        ArrayList<CannonballActivity> activitiesList = new ArrayList<CannonballActivity>();
        ArrayList<PlanMedia> planMediaList = new ArrayList<PlanMedia>();
        ArrayList<LocationData> locationsList = new ArrayList<LocationData>();
        ArrayList<CannonballUserData> usersList = new ArrayList<CannonballUserData>();
        ArrayList<PlanStatus> planStatusList = new ArrayList<PlanStatus>();
        ArrayList<InvitationData> invitationsList = new ArrayList<InvitationData>();
        ArrayList<PlanLike> planLikeList = new ArrayList<PlanLike>();

        ArrayList<MessageData> messagesList = new ArrayList<MessageData>();

        // The current user's uuid decides below which plans are marked favorite and which status
        // becomes the plan's own status.
        String uuid = LoginManager.getInstance().getCurrentUserData().getUuid();

        try {
            JSONObject response = new JSONObject(responseString);
            // Events
            PlansParser plansParser = new PlansParser();
            eventsList = plansParser.parse(responseString);

            // When a "verbosity" object is present, the array sections below are read from it,
            // while the plan, activity and status parsers still receive the whole response string.
            if (response.optJSONObject("verbosity") != null) {
                response = response.optJSONObject("verbosity");
            }

            ActivitiesParser activitiesParser = new ActivitiesParser();
            activitiesList = activitiesParser.parse(responseString);
            //Media
            JSONArray media = response.optJSONArray("media");
            if (media != null) {
                for (int i = 0; i < media.length(); i++) {
                    PlanMedia planMedia = PlanMediaParser.parse(media.getJSONObject(i));
                    planMediaList.add(planMedia);
                }
            }
            // Plan Venue/Location
            JSONArray venues = response.optJSONArray("venues");
            if (venues != null) {
                for (int i = 0; i < venues.length(); i++) {
                    JSONObject venueJSON = venues.optJSONObject(i);
                    if (venueJSON != null) {
                        LocationData venueDto = GetVenuesIdParser.parse(venueJSON);
                        locationsList.add(venueDto);
                    }
                }
            }
            // Users
            JSONArray users = response.optJSONArray("users");
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    CannonballUserData usersDto = UserParser.parse(users.getJSONObject(i));
                    usersList.add(usersDto);
                }
            }
            //Status
            PlansStatusParser planStatusParser = new PlansStatusParser();
            ArrayList<PlanStatus> tmpPlanStatusList = planStatusParser.parse(responseString);;
            // A status is kept only when the users section has a user with the same uuid, and that
            // user is attached to it. For example, a status for uuid "u2" with users only "u1" and
            // "u3" is dropped. The break keeps the first matching user.
            for (PlanStatus planStatus : tmpPlanStatusList) {
                for (CannonballUserData user : usersList) {
                    if (planStatus.getUuid().equals(user.getUuid())) {
                        planStatus.setUser(user);
                        planStatusList.add(planStatus);
                        break;
                    }
                }
            }

            //Invitions
            JSONArray invitions = response.optJSONArray("invites");
            if (invitions != null) {
                for (int i = 0; i < invitions.length(); i++) {
                    InvitationData invitationData = PlansInvitesParser.parse(invitions.getJSONObject(i));
                    invitationsList.add(invitationData);
                }
            }
            // Messages
            JSONArray mesages = response.optJSONArray("messages");
            if (mesages != null) {
                for (int i = 0; i < mesages.length(); i++) {
                    MessageData messageData = GetPlanMessageParser.parse(mesages.getJSONObject(i));
                    messagesList.add(messageData);
                }
            }
            // Likes
            JSONArray likes = response.optJSONArray("likes");
            if (likes != null) {
                for (int i = 0; i < likes.length(); i++) {
                    PlanLike planLike = SinglePlanLikeParser.parse(likes.optJSONObject(i));
                    planLikeList.add(planLike);
                }
            }
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parse ", e);
        }
        // Align an activity
        for (EventData eventData : eventsList) {
            for (CannonballActivity activity : activitiesList) {
                if (activity.getAid().equals(eventData.getAid())) {
                    eventData.setActivity(activity.getName());
                }
            }
            // Align media
            for (PlanMedia media : planMediaList) {
                if (media.getUmid().equals(eventData.getUmid())) {
                    eventData.setImg(media.getUri());
                    eventData.setThumbImg(media.getUriThumb());
                    // A media item whose uri contains "youtube" also becomes the plan's video id.
                    if (media.getUri().contains("youtube")) {
                        eventData.setVmid(media.getUri());
                    }
                }
            }
            // Align Venue
            for (LocationData location : locationsList) {
                // The plan's venue id is converted with String.valueOf because the location stores
                // its id as a string.
                if (location.getVid().equals(String.valueOf(eventData.getVid()))) {
                    eventData.setLocation(location);
                }
            }
            // Align author
            for (CannonballUserData user : usersList) {
                if (user.getUuid().equals(eventData.getUuid())) {
                    eventData.setAuthor(user);
                }
            }

            // Align invitations
            ArrayList<InvitationData> invitationsForThisEvent = new ArrayList<InvitationData>();
            for (InvitationData data : invitationsList) {
                // An invitation belongs to the plan whose eid equals the invitation's upid.
                if (data.getUpid().equals(eventData.getEid())) {
                    invitationsForThisEvent.add(data);
                }
            }
            if (!invitationsForThisEvent.isEmpty()) {
                eventData.setInvitations(invitationsForThisEvent);
                // New invited friends are appended to the list the plan already has, each one
                // built only from the invitation's external contact and name.
                List<FriendUserData> invitedFriends = eventData.getInvitedList();

                for (InvitationData inv : invitationsForThisEvent) {
                    FriendUserData invitedFriend = new FriendUserData();
                    invitedFriend.setMediumId(inv.getExternalContact());
                    invitedFriend.setName(inv.getExternalName());

                    invitedFriends.add(invitedFriend);
                }

                eventData.setInvitedList(invitedFriends);
            }

            // Mark the event as favorite when the current user liked it
            ArrayList<PlanLike> likeList = new ArrayList<PlanLike>();
            // Favorite is only ever set to true here and is never cleared. The count is the number
            // of likes for this plan, so two likes, one of them by the current user, give favorite
            // true and a count of 2.
            for (PlanLike like : planLikeList) {
                if (like.getPlanId().equals(eventData.getEid())) {
                    likeList.add(like);
                    if (like.getUserId().equals(uuid)) eventData.setFavorite(true);
                }
            }
            eventData.setLikes(likeList);
            eventData.setFavoriteCount(eventData.getLikes().size());

            ArrayList<MessageData> msgsForThisEvent = new ArrayList<MessageData>();
            for (MessageData message : messagesList) {
                if (message.getUpid().equals(eventData.getEid())) {
                    msgsForThisEvent.add(message);
                }
            }

            // Align Statuses and messages
            ArrayList<String> uids = new ArrayList<String>();
            ArrayList<CannonballUserData> members = new ArrayList<CannonballUserData>();
            ArrayList<FriendUserData> invitesFriends = new ArrayList<FriendUserData>();
            ArrayList<PlanStatus> currentUserPlanStatus = new ArrayList<PlanStatus>();

            for (PlanStatus planStatus : planStatusList) {
                if (planStatus.getUpid().equals(eventData.getEid())) {
                    if (!uids.contains(planStatus.getUuid())) {
                        if (planStatus.getStatus() == PlanStatus.STATUS_INVITED) {
                            invitesFriends.add(FriendUserData.createUserData(planStatus.getUser()));
                        } else {
                            members.add(planStatus.getUser());
                        }
                        uids.add(planStatus.getUuid());
                    }
                    // Every nonzero status row, including repeated ones for the same user, is
                    // turned into a message so status changes appear in the plan's message list.
                    if (planStatus.getStatus() != 0) {
                        msgsForThisEvent.add(planStatus.toMessageData(context));
                    }

                }

                // All of the current user's statuses for this plan are collected. The last one
                // decides the plan's status in the loop below.
                if (planStatus.getUpid().equals(eventData.getEid()) && planStatus.getUuid().equals(uuid)) {
                    currentUserPlanStatus.add(planStatus);
                }
            }

            eventData.setMembersList(members);

            ArrayList<MessageData> eventMessages = new ArrayList<MessageData>();
            for (MessageData message : msgsForThisEvent) {
                eventMessages.add(message);
            }
            // The sort uses MessageData's natural ordering, mixing real messages with the status
            // messages built above.
            Collections.sort(eventMessages);

            // The old messages are cleared first so that the sorted list replaces them instead of
            // being added to them.
            eventData.clearMessageList();
            eventData.setMessagesList(eventMessages);

            // With no status for the current user, the plan's status stays as it was.
            for (PlanStatus planStat : currentUserPlanStatus) {
                if (planStat != null) {
                    eventData.setStatus(String.valueOf(planStat.getStatus()));
                } else {
                    eventData.setStatus(String.valueOf("1"));
                }
            }
        }
        return eventsList;
    }
}

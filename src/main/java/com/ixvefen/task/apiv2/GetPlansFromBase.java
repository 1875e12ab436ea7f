/*
 * Builds the user's upcoming plans from the local database. Events with startDate after now are
 * queried, optionally limited to an eid filter, with "FB_ID_" ids dropped when the user's Facebook
 * token is empty. Related rows are then bulk-loaded with IN queries keyed by the collected ids:
 * activities, media, locations, invitations, messages, statuses, likes and users. Each is turned
 * into a lookup map and attached per event, including a merged, sorted message list and the
 * current user's status. With no filter and calendar permission, calendar events for the coming
 * year are added unless they duplicate a birthday. getEventsFromBase reads the static context set
 * by the constructor, so an instance must be built first.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import com.ixvefen.App;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballActivity;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.InvitationData;
import com.ixvefen.data.LocationData;
import com.ixvefen.data.MessageData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.db.dao.EventDao;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.task.Command;
import com.ixvefen.task.GetGCalCommand;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class GetPlansFromBase implements Command<ArrayList<EventData>> {
	/**
	 * Static, so it is shared by every instance and the static method; the most recently
	 * constructed instance's context is used.
	 */
	private static Context context;
	public GetPlansFromBase(final Context context) {
		GetPlansFromBase.context = context;
	}

	@Override
	public ArrayList<EventData> execute(final ResultReceiver receiver) throws AuthenticationException {
		// A null filter means all upcoming events plus calendar events.
		return getEventsFromBase(null);
	}

	public static ArrayList<EventData> getEventsFromBase(ArrayList<String> eventsFilter) {
		ArrayList<EventData> resultList = new ArrayList<EventData>();
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		String uuid = LoginManager.getInstance().getCurrentUserData().getUuid();
		// In seconds, the unit the startDate comparisons below and the calendar window assume.
		long now = System.currentTimeMillis() / 1000;

		try {
			EventDao eventDao = helper.getEventDao();
			// With an empty Facebook token, eids matching the pattern "FB_ID_%" are excluded.
			// Otherwise they are kept.
			if (LoginManager.getInstance().getCurrentUserData().getFbtoken().equals("")) {
				if (eventsFilter != null) {
					resultList.addAll(eventDao.queryBuilder().where().gt("startDate", now).and().in("eid", eventsFilter).and().not()
							.like("eid", "FB_ID_%").query());
				} else {
					resultList.addAll(eventDao.queryBuilder().where().gt("startDate", now).and().not().like("eid", "FB_ID_%").query());
				}
			} else {
				if (eventsFilter != null) {
					resultList.addAll(eventDao.queryBuilder().where().gt("startDate", now).and().in("eid", eventsFilter).query());
				} else {
					resultList.addAll(eventDao.queryBuilder().where().gt("startDate", now).query());
				}
			}

			// On an empty result every lookup below is skipped, so no IN query runs with empty
			// lists.
			if (!resultList.isEmpty()) {
				ArrayList<Integer> aids = new ArrayList<Integer>();
				ArrayList<String> umids = new ArrayList<String>();
				ArrayList<Integer> vids = new ArrayList<Integer>();
				// A set, so each user id is queried once. Inviters, message authors, media
				// uploaders and status owners are added below before the single user query at 276,
				// which is why those lists must load first.
				HashSet<String> uuids = new HashSet<String>();
				ArrayList<String> eids = new ArrayList<String>();
				for (EventData eventData : resultList) {
					aids.add(eventData.getAid());
					if (eventData.getUmid() != null) {
						umids.add(eventData.getUmid());
					}
					vids.add(eventData.getVid());

					if (eventData.getUuid() != null) {
						uuids.add(eventData.getUuid());
					}

					eids.add(eventData.getEid());
				}

				ArrayList<CannonballActivity> activities = new ArrayList<CannonballActivity>();
				// Loads every activity, not just those used, and maps int aid to name.
				activities.addAll(helper.getCannonballActivityDao().queryBuilder().query());
				// make map of all activities
				SparseArray<String> activitiesMap = new SparseArray<String>();
				for (CannonballActivity activity : activities) {
					activitiesMap.put(activity.getAid(), activity.getName());
				}

				ArrayList<PlanMedia> planMedias = new ArrayList<PlanMedia>();
				// Cover media, keyed by the event's umid. If two rows share a umid, the later one
				// wins in both maps.
				planMedias.addAll(helper.getPlanMediaDao().queryBuilder().where().in("umid", umids).query());

				// make map of all plans's medias
				HashMap<String, String> planMediaMap = new HashMap<String, String>();
				HashMap<String, String> planMediaMapThumb = new HashMap<String, String>();
				for (PlanMedia plan : planMedias) {
					planMediaMap.put(plan.getUmid(), plan.getUri());
					planMediaMapThumb.put(plan.getUmid(), plan.getUriThumb());
				}

				ArrayList<LocationData> locations = new ArrayList<LocationData>();
				locations.addAll(helper.getLocationDao().queryBuilder().where().in("vid", vids).query());

				// make map of all event locations
				HashMap<String, LocationData> locationMap = new HashMap<String, LocationData>();
				for (LocationData location : locations) {
					// Keyed by the string vid, so the lookup later converts the int vid; for
					// example, vid 42 becomes "42".
					locationMap.put(location.getVid(), location);
				}

				ArrayList<InvitationData> invitesList = new ArrayList<InvitationData>();
				invitesList.addAll(helper.getInvitationDao().queryBuilder().where().in("upid", eids).query());
				for (InvitationData invite : invitesList) {
					uuids.add(invite.getInviter());
				}

				ArrayList<MessageData> messageList = new ArrayList<MessageData>();
				messageList.addAll(helper.getMessageDao().queryBuilder().where().in("upid", eids).query());
				for (MessageData message : messageList) {
					uuids.add(message.getUuid());
				}

				ArrayList<PlanMedia> resultMediaList = new ArrayList<PlanMedia>();
				HashMap<String, String> planVideosMap = new HashMap<String, String>();
				// Media attached to the plan by upid, separate from the cover media above. A uri
				// containing "youtube" becomes the plan's video, and the last such uri per plan
				// wins.
				resultMediaList.addAll(helper.getPlanMediaDao().queryBuilder().where().in("upid", eids).query());
				for (PlanMedia resultMedia : resultMediaList) {
					uuids.add(resultMedia.getUuid());
					if (resultMedia.getUri().contains("youtube")) {
						planVideosMap.put(resultMedia.getUpid(), resultMedia.getUri());
					}
				}

				ArrayList<PlanStatus> planStatusList = new ArrayList<PlanStatus>();
				planStatusList.addAll(helper.getStatusDao().queryBuilder().where().in("upid", eids).query());
				for (PlanStatus planStatus : planStatusList) {
					uuids.add(planStatus.getUuid());
				}

				ArrayList<CannonballUserData> userData = new ArrayList<CannonballUserData>();
				userData.addAll(helper.getUserDao().queryBuilder().where().in("uuid", uuids).query());

				// make map of all users
				HashMap<String, CannonballUserData> userDataMap = new HashMap<String, CannonballUserData>();
				for (CannonballUserData user : userData) {
					userDataMap.put(user.getUuid(), user);
				}

				// Per plan id, this holds the stored messages first. Invitations, result media and
				// nonzero statuses are then converted to MessageData and appended, and the list is
				// sorted per event later.
				HashMap<String, List<MessageData>> messagesMap = new HashMap<String, List<MessageData>>();
				for (MessageData message : messageList) {
					List<MessageData> listOfMessages = messagesMap.get(message.getUpid());
					if (listOfMessages == null) {
						listOfMessages = new ArrayList<>();
						messagesMap.put(message.getUpid(), listOfMessages);
					}
					// Null when the author is not in the local user table.
					message.user = userDataMap.get(message.getUuid());

					listOfMessages.add(message);
				}

				HashMap<String, List<InvitationData>> invitesMap = new HashMap<String, List<InvitationData>>();
				for (InvitationData invite : invitesList) {
					invite.setUserInviter(userDataMap.get(invite.getInviter()));

					List<InvitationData> listOfInvites = invitesMap.get(invite.getUpid());
					if (listOfInvites == null) {
						listOfInvites = new ArrayList<InvitationData>();
						invitesMap.put(invite.getUpid(), listOfInvites);
					}

					listOfInvites.add(invite);

					// add invitation as message
					List<MessageData> listOfMessages = messagesMap.get(invite.getUpid());
					if (listOfMessages == null) {
						listOfMessages = new ArrayList<>();
						messagesMap.put(invite.getUpid(), listOfMessages);
					}
					listOfMessages.add(invite.toMessageData(App.getContext()));
				}

				HashMap<String, List<PlanStatus>> planStatusMap = new HashMap<String, List<PlanStatus>>();
				// Holds the current user's own status per plan. If there are several, the last one
				// read wins.
				HashMap<String, PlanStatus> userPlanStatusMap = new HashMap<String, PlanStatus>();
				for (PlanStatus planStatus : planStatusList) {
					planStatus.setUser(userDataMap.get(planStatus.getUuid()));

					List<PlanStatus> listOfPlanStatus = planStatusMap.get(planStatus.getUpid());
					if (listOfPlanStatus == null) {
						listOfPlanStatus = new ArrayList<PlanStatus>();
						planStatusMap.put(planStatus.getUpid(), listOfPlanStatus);
					}

					listOfPlanStatus.add(planStatus);
					if (planStatus.getUuid().equals(uuid)) {
						userPlanStatusMap.put(planStatus.getUpid(), planStatus);
					}
				}

				HashMap<String, List<PlanMedia>> resultMediaMap = new HashMap<String, List<PlanMedia>>();
				for (PlanMedia resultMedia : resultMediaList) {
					resultMedia.setUser(userDataMap.get(resultMedia.getUuid()));

					List<PlanMedia> listOfResultMedia = resultMediaMap.get(resultMedia.getUpid());
					if (listOfResultMedia == null) {
						listOfResultMedia = new ArrayList<PlanMedia>();
						resultMediaMap.put(resultMedia.getUpid(), listOfResultMedia);
					}
					listOfResultMedia.add(resultMedia);

					// add result media as message
					List<MessageData> listOfMessages = messagesMap.get(resultMedia.getUpid());
					if (listOfMessages == null) {
						listOfMessages = new ArrayList<>();
						messagesMap.put(resultMedia.getUpid(), listOfMessages);
					}
					listOfMessages.add(resultMedia.toMessageData());
				}

				ArrayList<PlanLike> planLikeList = new ArrayList<PlanLike>();
				// Grouped by getPlanId, which the lookup below matches against the event eid.
				planLikeList.addAll(helper.getPlanLikeDao().queryBuilder().where().in("upid", eids).query());
				HashMap<String, List<PlanLike>> planLikeMap = new HashMap<String, List<PlanLike>>();

				for (PlanLike planLike : planLikeList) {
					List<PlanLike> listOfPlanLike = planLikeMap.get(planLike.getPlanId());
					if (listOfPlanLike == null) {
						listOfPlanLike = new ArrayList<PlanLike>();
						planLikeMap.put(planLike.getPlanId(), listOfPlanLike);
					}
					listOfPlanLike.add(planLike);
				}

				for (EventData eventData : resultList) {
					// One query per event, unlike the bulk queries above.
					eventData.setEventOcurrences((ArrayList) helper.getEventOcurrenceDao().queryBuilder().where()
							.in("upid", eventData.getEid()).query());
					if (activitiesMap.get(eventData.getAid()) != null) {
						eventData.setActivity(activitiesMap.get(eventData.getAid()));
					}

					if (planMediaMap.get(eventData.getUmid()) != null) {
						eventData.setImg(planMediaMap.get(eventData.getUmid()));
						eventData.setThumbImg(planMediaMapThumb.get(eventData.getUmid()));
					}

					if (planVideosMap.get(eventData.getEid()) != null) eventData.setVmid(planVideosMap.get(eventData.getEid()));

					if (locationMap.get(Integer.toString(eventData.getVid())) != null) {
						eventData.setLocation(locationMap.get(Integer.toString(eventData.getVid())));
					}

					if (userDataMap.get(eventData.getUuid()) != null) {
						eventData.setAuthor(userDataMap.get(eventData.getUuid()));
					}

					if (invitesMap.get(eventData.getEid()) != null) {
						eventData.setInvitations(invitesMap.get(eventData.getEid()));

						// Each invitation's external contact is appended to the event's existing
						// invited list. That list is copied into invitesFriends at 422 and
						// replaced at 451.
						List<FriendUserData> invitedFriends = eventData.getInvitedList();
						for (InvitationData invitation : eventData.getInvitations()) {
							FriendUserData invitedFriend = new FriendUserData();
							invitedFriend.setMediumId(invitation.getExternalContact());
							invitedFriend.setName(invitation.getExternalName());

							invitedFriends.add(invitedFriend);
						}

						eventData.setInvitedList(invitedFriends);
					}

					if (planLikeMap.get(eventData.getEid()) != null) {
						eventData.setLikes(planLikeMap.get(eventData.getEid()));
					}

					// set like count
					eventData.setFavoriteCount(eventData.getLikes().size());

					// check if it user like this plan
					for (PlanLike planLike : eventData.getLikes()) {
						if (planLike.getUserId().equals(uuid)) {
							eventData.setFavorite(true);
						}
					}

					// uids makes each user appear once across invitees and members. The first
					// status seen for a user decides which list they join.
					ArrayList<String> uids = new ArrayList<String>();
					ArrayList<CannonballUserData> members = new ArrayList<CannonballUserData>();
					ArrayList<FriendUserData> invitesFriends = new ArrayList<FriendUserData>();
					if (invitesMap.get(eventData.getEid()) != null) {
						invitesFriends.addAll(eventData.getInvitedList());
					}

					if (planStatusMap.get(eventData.getEid()) != null) {
						for (PlanStatus planStatus : planStatusMap.get(eventData.getEid())) {
							planStatus.setUser(userDataMap.get(planStatus.getUuid()));

							if (!uids.contains(planStatus.getUuid())) {
								// add user to invites or member list
								if (planStatus.getStatus() == PlanStatus.STATUS_INVITED) {
									invitesFriends.add(FriendUserData.createUserData(planStatus.getUser()));
								} else {
									members.add(planStatus.getUser());
								}
								uids.add(planStatus.getUuid());
							}

							// add status to message
							if (planStatus.getStatus() != 0) {
								List<MessageData> listOfMessages = messagesMap.get(eventData.getEid());
								if (listOfMessages == null) {
									listOfMessages = new ArrayList<>();
									messagesMap.put(eventData.getEid(), listOfMessages);
								}
								listOfMessages.add(planStatus.toMessageData(App.getContext()));
							}
						}
					}

					eventData.setInvitedList(invitesFriends);
					eventData.setMembersList(members);

					// The cast holds because every list put into messagesMap is an ArrayList.
					ArrayList<MessageData> eventMessages = (ArrayList<MessageData>) messagesMap.get(eventData.getEid());

					if (eventMessages != null) {
						Collections.sort(eventMessages);

						eventData.clearMessageList();
						eventData.setMessagesList(eventMessages);
					}

					if (userPlanStatusMap.get(eventData.getEid()) != null) {
						// The numeric status is stored as a string. Without a status from the
						// current user, the event is marked not attending.
						eventData.setStatus(String.valueOf(userPlanStatusMap.get(eventData.getEid()).getStatus()));
					} else {
						eventData.setStatus(EventData.STATUS_NOT_ATTENDING);
					}
				}
			}

			if (eventsFilter == null) {
				// A result of 0 is PackageManager.PERMISSION_GRANTED. Filtered calls never add
				// calendar events.
				if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_CALENDAR") == 0) {
					// The window is now to now + 31,536,000 seconds, which is 365 days.
					ArrayList<EventData> eventsFromCalendar = new GetGCalCommand(now, now + 3600 * 24 * 365).execute(null);

					for (EventData eventFromCalendar : eventsFromCalendar) {
						boolean insertPlan = true;
						String eventName = eventFromCalendar.getActivity();
						long startDate = eventFromCalendar.getStartDate();

						// dont insert birthday for same user
						for (EventData event : resultList) {
							// A calendar event is skipped when a stored Facebook-birthday event
							// spans its start and its name contains that event's first activity
							// word. For example, the activity "Birthday party" checks for
							// "Birthday".
							if (event.getFbBirthday() && (startDate >= event.getStartDate()) && (startDate <= event.getEndDate())) {
								if (eventName.contains(event.getActivity().split(" ")[0])) {
									insertPlan = false;
									break;
								}
							}
						}

						if (insertPlan) {
							resultList.add(eventFromCalendar);
						}
					}
				}
			}

			// Uses EventData's natural ordering, over stored and calendar events together.
			Collections.sort(resultList);
		} catch (SQLException e) {
			// Errors are only printed, and whatever was added to resultList before the failure is
			// still returned.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}

		return resultList;
	}
}

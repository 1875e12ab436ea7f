/*
 * Assembles the plans between min and max from several sources. It fetches the user's plans from
 * the server and makes one copy per occurrence. Unless calendar events are ignored, it then merges
 * in deduplicated calendar events and stored Facebook events and sorts the list. Last, every event
 * that starts before min or ends after max is removed. The timestamp kept in shared preferences is
 * passed to the server fetch, whose constructor stores a new one.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.EventData;
import com.ixvefen.data.EventOcurrence;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.task.GetGCalCommand;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class GetPlansIndexComplexCommand extends GetCannonballRestCommand<ArrayList<EventData>> {

    /**
     * Lower bound of the window, with max as the upper one. Both are unboxed in execute and
     * addRecurrentEvents, so neither may be null. Both are compared with occurrence times in
     * seconds.
     */
    private Long min;
    private Long max;
    private Double lat;
    private Double longt;
    private Float radius;
    /**
     * When true, only the server plans are returned, without calendar or Facebook events and
     * without sorting.
     */
    boolean ignoreEventsFromCalendar;
    private Context context;

    public GetPlansIndexComplexCommand(Context context, Long min, Long max, Double lat, Double longt, Float radius, boolean ignoreEventsFromCalendar, String... groups) {
        super("", context);
        this.min = min;
        this.max = max;
        this.lat = lat;
        this.longt = longt;
        this.radius = radius;
        this.ignoreEventsFromCalendar = ignoreEventsFromCalendar;
        this.context = context;
    }

    @Override
    public ArrayList<EventData> execute(ResultReceiver callback) {

        DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        ArrayList<EventData> eventsWithRecurrence;
        try {
        ArrayList<EventData> result = new ArrayList<>();

        SharedPreferences preferences = context.getSharedPreferences(
                "default", Context.MODE_PRIVATE);
        // Zero when nothing is stored yet; constructing GetPlansIndexMeCommand then replaces it
        // with the current time in seconds.
        long lastRequestTimestamp = preferences.getLong("lastRequestTimestamp",0);
        ArrayList<EventData> me = new GetPlansIndexMeCommand(App.getContext(), min, max,lat,longt,radius,lastRequestTimestamp).execute(callback);
        result.addAll(me);
        // From here on only the copies are used. Each event without occurrences appears once, and
        // recurring ones appear once per occurrence within min..max.
        eventsWithRecurrence = addRecurrentEvents(result);

        //Adding the events from Calendar

        if(!ignoreEventsFromCalendar){
            ArrayList<EventData> eventsFromCalendar = null;
            eventsFromCalendar = new GetGCalCommand(min, max).execute(null);
            ArrayList<EventData> eventsFromCalendarWithoutDuplicates = new ArrayList<EventData>();

            for (EventData eventFromCalendar : eventsFromCalendar) {

                String eventName = eventFromCalendar.getActivity();
                long startDate = eventFromCalendar.getStartDate();
                boolean insertPlan = true;
                // The first calendar event is always kept, and each later one is checked against
                // those already kept.
                if (eventsFromCalendarWithoutDuplicates.size() == 0) {
                    eventsFromCalendarWithoutDuplicates.add(eventFromCalendar);
                } else {
                    for (EventData eventR : eventsFromCalendarWithoutDuplicates) {

                        // A kept event marks this one as a duplicate when it starts no later, its
                        // end is zero or not before this start, and its activity contains this
                        // name's first word. Example: with "Team lunch" kept for 100..200, "Team
                        // meeting" at 150 is dropped, while at 250 it is kept.
                        if (startDate < eventR.getStartDate()
                                || (startDate > eventR.getEndDate() && eventR
                                .getEndDate() != 0)
                                || !eventR.getActivity().contains(
                                eventName.split(" ")[0])) {
                        } else {
                            insertPlan = false;
                            break;
                        }

                    }
                    if (insertPlan) {
                        eventsFromCalendarWithoutDuplicates.add(eventFromCalendar);
                    }

                }
            }

            // A calendar event is skipped when it equals a server event. It is also skipped when
            // it starts within a birthday event's start..end and its name contains that event's
            // first word.
            for (EventData eventFromCalendar : eventsFromCalendarWithoutDuplicates) {
                if (!eventsWithRecurrence.contains(eventFromCalendar)) {
                    String eventName = eventFromCalendar.getActivity();
                    long startDate = eventFromCalendar.getStartDate();
                    boolean insertPlan = true;
                    for (EventData eventR : eventsWithRecurrence) {

                        if (eventR.getFbBirthday()) {
                            if (startDate >= eventR.getStartDate()
                                    && startDate <= eventR.getEndDate()
                                    && eventName.contains(eventR.getActivity()
                                    .split(" ")[0])) {
                                insertPlan = false;
                                break;
                            }
                        }
                    }

                    if (insertPlan) {
                        eventsWithRecurrence.add(eventFromCalendar);
                    }

                }
            }



            //Add fb public events only if a Facebook token exists
            if (!LoginManager.getInstance().getCurrentUserData().getFbtoken().equals("")) {
                try {
                    // Each stored Facebook event gets its activity name and image URI from the
                    // other DAOs. One already in the list by equals is not added again.
                    List<EventData> eventsFromFb = helper.getEventDao().getFBEvents(min, max);
                    for (EventData event : eventsFromFb) {
                        event.setActivity(helper.getCannonballActivityDao().getActivityById(event.getAid()).getName());
                        event.setImg(helper.getPlanMediaDao().getPlanMediaById(event.getUmid()).getUri());
                    }
                    for (EventData event : eventsFromFb) {
                        if (!eventsWithRecurrence.contains(event)) {
                            eventsWithRecurrence.add(event);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }


            // Sorting happens only on this branch, so with calendar events ignored the list keeps
            // the order made by addRecurrentEvents.
            Collections.sort(eventsWithRecurrence);

        }
        } finally {
            OpenHelperManager.releaseHelper();
        }

        // Runs after the helper is released. Bounds are inclusive: with min 100 and max 200, an
        // event from 100 to 200 stays and one from 90 to 150 is removed.
        Iterator<EventData> iterator = eventsWithRecurrence.iterator();
        while(iterator.hasNext()){
            EventData ev = iterator.next();
            if(ev.getStartDate()<min || ev.getEndDate()>max){
                iterator.remove();
            }
        }

        return eventsWithRecurrence;
    }





    /**
     * An event without occurrences is copied once with its own dates. A date that fails to parse
     * ends that event's remaining occurrences, because the catch sits outside the inner loop;
     * later events still run.
     */
    private ArrayList<EventData> addRecurrentEvents(ArrayList<EventData> events) {
        ArrayList<EventData> recurrentEvents = new ArrayList<>();

        for (EventData ev : events) {
            try {
                if (ev.getEventOcurrences() == null
                        || ev.getEventOcurrences().size() == 0) {
                    EventData event = copyEvent(ev, null);
                    recurrentEvents.add(event);
                    continue;
                }

                for (EventOcurrence eventOcu : ev.getEventOcurrences()) {
                    // Occurrence dates are parsed as UTC in the pattern given.
                    SimpleDateFormat format = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = format.parse(eventOcu.getDate());
                    // Bounds are inclusive. Only occurrences within min..max are added.
                    if (date.getTime() / 1000 >= min
                            && date.getTime() / 1000 <= max) {
                        EventData event = copyEvent(ev, date);
                        recurrentEvents.add(event);
                    }

                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return recurrentEvents;

    }

    @SuppressWarnings("WrongConstant")
    private EventData copyEvent(EventData ev, Date date) {
        EventData event = new EventData();
        Calendar startDate = Calendar.getInstance();

        if (date != null) {
            startDate.setTimeInMillis(date.getTime() / 1000);
            event.setStartDate(startDate.getTimeInMillis());
            event.setEndDate(startDate.getTimeInMillis());
            event.setTimestamp(startDate.getTimeInMillis());
        } else {
            event.setStartDate(ev.getStartDate());
            event.setEndDate(ev.getEndDate());
            event.setTimestamp(ev.getTimestamp());
        }

        event.setEid(ev.getEid());
        event.setActivity(ev.getActivity());
        event.setAid(ev.getAid());
        event.setAuthor(ev.getAuthor());
        event.setLocation(ev.getLocation());
        event.setVid(ev.getVid());
        event.setUuid(ev.getUuid());
        // A null type becomes an empty string; every other field is passed on as read.
        event.setType(ev.getType() == null ? "" : ev.getType());
        event.setExternalId(ev.getExternalId());
        event.setFbEventAttendees(ev.getFbEventAttendees());
        event.setFbEvent(ev.getFbEvent());
        event.setFbBirthday(ev.getFbBirthday());
        event.setEventOcurrences(ev.getEventOcurrences());
        event.setUmid(ev.getUmid());
        event.setImg(ev.getImg());
        event.setThumbImg(ev.getThumbImg());
        event.setVmid(ev.getVmid());
        event.setInvitedList(ev.getInvitedList());
        event.setLikes(ev.getLikes());
        event.setFavorite(ev.getFavorite());
        event.setMessagesList(ev.getMessagesList());
        event.setMembersList(ev.getMembersList());
        event.setStatus(ev.getStatus());
        return event;
    }

}

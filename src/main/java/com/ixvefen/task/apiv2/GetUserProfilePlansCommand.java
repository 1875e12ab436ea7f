/*
 * Builds a user's profile plan list from several other commands, so this command sends no request
 * of its own. It fetches the user's plan statuses and keeps one attending or checked-in status per
 * plan. It then loads those plans in batches of MAX_COUNT_IN_REQUEST through GetAllPlansCommand,
 * filtered by location and radius. Finally it drops the plans whose start date falls outside
 * [startMin, startMax].
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanStatus;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GetUserProfilePlansCommand extends GetCannonballRestCommand<ArrayList<EventData>> {

    private String uuid;
    private Long startMin;
    private Long startMax;
    private LatLng location;
    private int radius;

    /**
     * The most plan IDs passed to one GetAllPlansCommand.
     */
    private static final int MAX_COUNT_IN_REQUEST = 25;

    public GetUserProfilePlansCommand(Context context, String uuid, Long startMin, Long startMax, LatLng location, int radius) {
        // The path is empty because execute only chains other commands.
        super("", context);
        this.uuid = uuid;
        this.startMin = startMin;
        this.startMax = startMax;
        this.location = location;
        this.radius = radius;


    }

    @Override
    public ArrayList<EventData> execute(ResultReceiver resultReceiver) {

        ArrayList<EventData> result = new ArrayList<>();

        ArrayList<String> upidsList = new ArrayList<>();

        Context context = App.getContext();

        GetPlanStatusCommand getStatusCommand = new GetPlanStatusCommand(context, uuid, false);
        ArrayList<PlanStatus> statuses = getStatusCommand.execute(resultReceiver);

         // The list is filtered in place, so statuses holds only the kept entries afterwards.
         filterStatuses(statuses);

        for (PlanStatus stat : statuses) {
            upidsList.add(stat.getUpid());
        }


        // The loop runs size/25 + 1 times. For 60 IDs it runs 3 times, with slices [0,25), [25,50)
        // and [50,60).
        for (int i = 0; i < upidsList.size() / MAX_COUNT_IN_REQUEST + 1; i++) {

            int toIndex = i * MAX_COUNT_IN_REQUEST + MAX_COUNT_IN_REQUEST;

            // The last slice is clamped to the list size so that subList stays in range.
            if (toIndex > upidsList.size()) {
                toIndex = upidsList.size();
            }

            List<String> idsSublist = upidsList.subList(i * MAX_COUNT_IN_REQUEST, toIndex);

            GetAllPlansCommand getAllPlansCommand = new GetAllPlansCommand(context, idsSublist, location, radius);

            ArrayList<EventData> events = getAllPlansCommand.execute(resultReceiver);
            result.addAll(events);
        }

        // The bounds are inclusive. startMin and startMax are unboxed here, so they must be
        // non-null.
        for (Iterator<EventData> eventIterator = result.iterator(); eventIterator.hasNext(); ) {
            EventData event = eventIterator.next();
            if(event.getStartDate()<startMin||event.getStartDate()>startMax){
                eventIterator.remove();
            }

        }
        return result;
    }

    /**
     * Keeps only attending or checked-in statuses, and only the first one per upid in sorted
     * order. All other entries are removed through the iterator.
     */
    private void filterStatuses(ArrayList<PlanStatus> statuses) {


        ArrayList <String> upidsList = new ArrayList<>();

       // Sorting by PlanStatus's natural order decides which duplicate of a upid survives.
       Collections.sort(statuses);


        for (Iterator<PlanStatus> statusIterator = statuses.iterator(); statusIterator.hasNext(); ) {
            PlanStatus status = statusIterator.next();
                if(status.getStatus() == PlanStatus.STATUS_ATTENDING|| status.getStatus()== PlanStatus.STATUS_CHECKED_IN){
                    if(!upidsList.contains(status.getUpid())){
                        upidsList.add(status.getUpid());
                    } else {
                        statusIterator.remove();
                    }

                } else {
                    statusIterator.remove();
                }


        }
    }
}

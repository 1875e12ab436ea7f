/*
 * Takes events from the server, stores those that are new or changed, and fetches full details for
 * them on two worker threads. An event is skipped when the database already holds it marked full,
 * with a timestamp no older than the incoming one. Otherwise it is marked unviewed, created or
 * updated in the database, and queued. Activities and venues for the queued events are fetched in
 * one batch call each before the workers start. The returned list holds only the workers' non-null
 * results, so skipped events are absent from it.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class GetPlansFromServerCommand extends GetCannonballRestCommand<ArrayList<EventData>> {
    private static final int THREADS_NUMBER = 2;

    private ArrayList<EventData> events;

    public GetPlansFromServerCommand(Context c, ArrayList<EventData> events) {
        super("", c);
        this.events = events;
    }

    @Override
    public ArrayList<EventData> execute(ResultReceiver callback) {
        DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        ArrayList<String> ids = new ArrayList<>();
        for (EventData event:events){
            ids.add(event.getEid());
        }
        List<EventData> fromDb =new ArrayList<>();
        ArrayList<Integer> actIds = new ArrayList<>();
        ArrayList<Integer> vids = new ArrayList<>();
        List<Callable<EventData>> tasks = new ArrayList<>();
        try {
            fromDb.addAll(helper.getEventDao().getEventsByListId(ids));
            for (EventData eventData : events) {
                // contains and indexOf rely on EventData.equals. Example: a stored copy marked
                // full with timestamp 100 and an incoming timestamp of 90 is skipped, while an
                // incoming 120 is stored and queued.
                if (fromDb.contains(eventData) && fromDb.get(fromDb.indexOf(eventData)).getIsFull() && fromDb.get(fromDb.indexOf(eventData)).getTimestamp() >= eventData.getTimestamp()) {
                    continue;
                }
                eventData.setIsViewed(false);
                try {
                    // A failed write is printed and the event is still queued for its details.
                    helper.getEventDao().createOrUpdate(eventData);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                tasks.add(new GetPlanWorker(eventData, callback));
                actIds.add(eventData.getAid());
                vids.add(eventData.getVid());
            }
        } catch (SQLException e){
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        long time = System.currentTimeMillis();
        // Both batch calls run on this thread and finish before any worker starts. The id lists
        // hold every queued event's aid and vid, zeros included.
        new GetAllActivitiesCommand(context, actIds).execute(callback);
        new GetVenuesCommand(context, vids).execute(callback);
        LogUtil.log("LOGS", "result:" + (System.currentTimeMillis() - time));
        ExecutorService executor = Executors.newFixedThreadPool(THREADS_NUMBER);
        ArrayList<EventData> result = new ArrayList<>();
        try {
            // invokeAll blocks until every task completes and returns futures in task order, so
            // results keep the queue order. On interrupt the thread's flag is restored and the
            // list gathered so far is returned.
            List<Future<EventData>> tmpResult = executor.invokeAll(tasks);
            for (Future<EventData> f : tmpResult) {
                // Workers that return null or fail are dropped from the result.
                try {
                    EventData res = f.get();
                    if(res!=null) {
                        result.add(res);
                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        executor.shutdown();
        return result;
    }

    /**
     * Each worker builds its command when queued, on the calling thread, and runs it on a pool
     * thread. Its result is whatever that command returns for the event.
     */
    private class GetPlanWorker implements Callable<EventData> {
        private GetEventInformationCommand command;
        private ResultReceiver receiver;

        public GetPlanWorker(EventData event, ResultReceiver receiver) {
            this.command = new GetEventInformationCommand(App.getContext(), event, false);
            this.receiver = receiver;
        }

        @Override
        public EventData call() throws Exception {
            return command.execute(receiver);
        }
    }

}

/*
 * Attaches media to a plan: posts the plan id, media link, default flag and type in the
 * "planMedia" field, stores the returned PlanMedia locally, and when it is the default also points
 * the stored event at it.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.PlanMediaParser;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPlanMediaCommand extends PostCannonballRestCommand<PlanMedia> {

    private static final String TAG = PostPlanMediaCommand.class.getSimpleName();

    /**
     * Kept for execute, which updates the stored event only when the media is the default.
     */
    private boolean isDefault;
    private String upid;

    public PostPlanMediaCommand(Context context, String upid, String link,boolean isDefault) {
        // replaceDefault=true is sent on every post, whether or not isDefault is set.
        super("plan-media?planMedia=planMedia&replaceDefault=true", context);

        this.upid = upid;
        this.isDefault = isDefault;
        JSONObject planMedia = new JSONObject();

        try {
            planMedia.put("upid", upid);
            planMedia.put("uri", link);
            planMedia.put("isDefault", isDefault);
            // A fixed type code sent with every post.
            planMedia.put("type", 1);

        } catch (JSONException e) {
            // The error is only logged; the media is posted with whatever keys were set.
            LogUtil.log(TAG, "Error while putting params ", e);
        }
        params.add("planMedia", planMedia.toString());
        parser = new PlanMediaParser();
    }

    @Override
    public PlanMedia execute(ResultReceiver resultReceiver) {
        // A failed post throws here, before the database is opened.
        PlanMedia planMedia = super.execute(resultReceiver);

        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

        try {
            databaseHelper.getPlanMediaDao().insertPlanMedia(planMedia);

            // The event's umid becomes the new media's umid, so the stored plan refers to it as
            // its default media.
            if (isDefault) {
                EventData eventData = databaseHelper.getEventDao().getEventById(upid);
                eventData.setUmid(planMedia.getUmid());
                databaseHelper.getEventDao().update(eventData);
            }

        } catch (SQLException e) {
            LogUtil.log(TAG, "Error while getEventDao ", e);
            // On a database error the server's media is still returned, though the local copy may
            // be incomplete.
            return planMedia;
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return planMedia;

    }
}

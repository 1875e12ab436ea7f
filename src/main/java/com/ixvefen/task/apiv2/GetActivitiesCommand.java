/*
 * Returns an activity by id, reading the local table first and fetching it from the server only
 * when it is missing, then storing it. The helper is either acquired and released by this command
 * or supplied by the caller, who then owns it.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballActivity;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.ActivityParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class GetActivitiesCommand extends GetCannonballRestCommand<CannonballActivity> {

    private DatabaseHelper helper;
    private boolean ownHelper;
    private int id;

    public GetActivitiesCommand(Context context, int aid) {
        super("activities?id={aid}", context);
        id = aid;
        params.put("aid", aid);
        parser = new ActivityParser();
        // This instance owns the helper, so execute releases it and clears the field.
        helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        ownHelper = true;
    }

    public GetActivitiesCommand(Context context, int aid, DatabaseHelper helper) {
        super("activities?id={aid}", context);
        id = aid;
        params.put("aid", aid);
        parser = new ActivityParser();
        this.helper = helper;
    }

    @Override
    public CannonballActivity execute(ResultReceiver receiver) {
        CannonballActivity result = new CannonballActivity();
        // An owned helper is cleared after each run, so a repeated execute acquires it again here.
        if (ownHelper && helper == null) {
            helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        }
        try {
            result = helper.getCannonballActivityDao().getActivityById(id);
            if (result == null) {
                result = super.execute(receiver);

                helper.getCannonballActivityDao().insertActivity(result);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // On a database error the activity is fetched from the server without being stored.
            result = super.execute(receiver);
        } finally {
            if (ownHelper) {
                OpenHelperManager.releaseHelper();
                helper = null;
            }
        }
        return result;
    }
}

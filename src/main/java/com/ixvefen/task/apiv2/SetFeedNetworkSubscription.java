/*
 * Sets the subscribed flag of one locally stored feed network and returns all subscribed networks
 * read back afterwards. The work is done only in the local database, through a helper acquired at
 * the start and released in finally.
 */
package com.ixvefen.task.apiv2;

import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.FeedNetwork;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.task.Command;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class SetFeedNetworkSubscription implements
        Command<ArrayList<FeedNetwork>> {

    private static final String TAG = SetFeedNetworkSubscription.class
            .getSimpleName();
    private int networkId;
    private boolean subscribe;

    public SetFeedNetworkSubscription(int networkId, boolean subsribe) {
        this.networkId = networkId;
        this.subscribe = subsribe;
    }

    @Override
    public ArrayList<FeedNetwork> execute(ResultReceiver resultReceiver) {
        DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(),
                DatabaseHelper.class);
        ArrayList<FeedNetwork> ids = new ArrayList<FeedNetwork>();
        try {
            FeedNetwork fn = helper.getFeedNetworkDao().getNetworkById(
                    networkId);
            fn.setSubscribed(subscribe);
            helper.getFeedNetworkDao().update(fn);
            // Read after the update, so the returned list already reflects the new flag.
            ids.addAll(helper.getFeedNetworkDao().getSubsribedList());
        } catch (SQLException e) {
            // The error is logged and not rethrown. If it happens before the list is read, an
            // empty list is returned.
            LogUtil.log(TAG, "Error while getNetworkById() ", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return ids;
    }
}

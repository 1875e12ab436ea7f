/*
 * Keeps FeedNetwork rows: lookup by networkId, a list of the rows marked subscribed,
 * insert-if-absent for one or many, and deletion of a given row.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.FeedNetwork;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FeedNetworkDao extends BaseDaoImpl<FeedNetwork, Integer> {

    public FeedNetworkDao(ConnectionSource connectionSource, Class<FeedNetwork> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        initialize();
    }

    /**
     * Returns the first row with this networkId, or null if there is none.
     */
    public FeedNetwork getNetworkById(int id) throws SQLException {
        List<FeedNetwork> results = queryBuilder().where().eq("networkId", id).query();
        return results.isEmpty() ? null : results.get(0);
    }

    public void insertFeedNetwork(FeedNetwork data) throws SQLException {
        // A network already stored under the same id is left unchanged, so changed fields such as
        // subscribed are not written by this call.
        createIfNotExists(data);
    }

    public void insertFeedNetworks(ArrayList<FeedNetwork> data) throws SQLException {
        for (FeedNetwork _d : data)
            createIfNotExists(_d);
    }

    public void deleteFeedNetwork(FeedNetwork data) throws SQLException {
        // OrmLite deletes the row matching the object's id field.
        delete(data);
    }

    public List<FeedNetwork> getSubsribedList() throws SQLException {
        // Returns only rows whose subscribed column is true.
        return queryBuilder().where().eq("subscribed", true).query();
    }
}

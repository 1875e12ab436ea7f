/*
 * Reads MessageData rows by a list of mid values or by upid, newest first, and inserts messages
 * that are not already stored.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.MessageData;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MessageDao extends BaseDaoImpl<MessageData, Integer> {
	
	
	public MessageDao(ConnectionSource connectionSource, Class<MessageData> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		initialize();
	}

	public List<MessageData> getMessagesByListId(List<Integer> ids) throws SQLException {
		List<MessageData> result = new ArrayList<MessageData>();
		QueryBuilder<MessageData, Integer> builder = queryBuilder();
		// Matches mid against the given ids; the order is whatever the database returns.
		result = builder.where().in("mid", ids).query();
		return result;
	}

	public List<MessageData> getMessagesById(String id) throws SQLException {
		QueryBuilder<MessageData, Integer> queryBuilder = queryBuilder();
		// All messages with this upid, sorted by timestamp descending so the newest comes first.
		return queryBuilder.orderBy("timestamp", false).where().eq("upid", id).query();
	}

	public void insertMessage(MessageData message) throws SQLException {
		createIfNotExists(message);
	}

	public void insertMessages(ArrayList<MessageData> messages) throws SQLException {
		for (MessageData message : messages) {
			// Messages already stored under the same id are skipped, not updated.
			createIfNotExists(message);
		}
	}

}

/*
 * Lists the messages of a plan, either from the local message table by plan id or from the
 * plan-messages endpoint filtered by user and plan, whose messages are persisted. The constructor
 * also adds a timeFilter parameter built from optional start bounds. With extra set, each message
 * gets its sender through GetUserCommand. The helper is released in finally.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.MessageData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.GetPlanMessageParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlanMessageIndexCommand extends GetCannonballRestCommand<ArrayList<MessageData>> {
	private boolean extra;
	private boolean fromDb;
	private String upid;

	/**
	 * Only this constructor can turn off the per-message sender lookups; the other leaves extra
	 * true.
	 */
	public GetPlanMessageIndexCommand(Context context, String user, String plan, Long startMin, Long startMax, boolean fromDb, boolean extra) {
		this(context, user, plan, startMin, startMax, fromDb);
		this.extra = extra;
	}

	public GetPlanMessageIndexCommand(Context context, String user, String plan, Long startMin, Long startMax, boolean fromDb) {
		super(String.format("plan-messages/index?uuid={user}&upid={plan}"), context);
		this.upid = plan;
		extra = true;
		this.fromDb = fromDb;

		params.put("user", user);
		params.put("plan", plan);
		// The filter is always sent: with both bounds null it is "{}", and with startMin 10 and
		// startMax 20 it is an object holding both values.
		JSONObject json = new JSONObject();
		try {
			if (startMin != null) {
				json.put("startMin", startMin);
			}
			if (startMax != null) {
				json.put("startMax", startMax);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("timeFilter", json.toString());

		parser = new GetPlanMessageParser();
	}

	@Override
	public ArrayList<MessageData> execute(ResultReceiver resultReceiver) {
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		ArrayList<MessageData> messages = new ArrayList<>();
		try {
		if (fromDb) {
			try {
				messages.addAll(helper.getMessageDao().getMessagesById(upid));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			messages.addAll(super.execute(resultReceiver));
			try {
				helper.getMessageDao().insertMessages(messages);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (extra) {
			// Each message costs one GetUserCommand call, and the result goes into the public user
			// field.
			for (final MessageData message : messages) {
				GetUserCommand getUserCommand = new GetUserCommand(App.getContext(), message.getUuid());
				CannonballUserData user = getUserCommand.execute(resultReceiver);
				message.user = user;
			}
		}

		} finally {
			OpenHelperManager.releaseHelper();
		}
		return messages;
	}
}

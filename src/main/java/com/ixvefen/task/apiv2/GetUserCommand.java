/*
 * Returns one user by uuid. It reads the local database first and calls the server only on a miss,
 * then stores the downloaded user for later calls.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.UserParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class GetUserCommand extends GetCannonballRestCommand<CannonballUserData> {

	private String uuid;

	public GetUserCommand(Context context, String uuid) {
		super("users?id={id}", context);
		this.uuid = uuid;
		params.put("id", uuid);
		parser = new UserParser();
	}

	@Override
	public CannonballUserData execute(ResultReceiver resultReceiver) {
		DatabaseHelper dbHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

		CannonballUserData result;

		try {

			// A cache hit returns the stored user without any network request.
			result = dbHelper.getUserDao().getUserById(uuid);

			if (result == null) {
				result = super.execute(resultReceiver);
				// The fetched user is inserted so that the next lookup of this uuid is served
				// locally.
				dbHelper.getUserDao().insertUser(result);
			}

		} catch (SQLException e) {
			e.printStackTrace();
			// If the database fails, the command falls back to the network result, and that result
			// is not cached.
			result = super.execute(resultReceiver);
		} finally {
			// The helper is released in finally so that the OrmLite reference count stays balanced
			// on every path.
			OpenHelperManager.releaseHelper();
		}

		return result;
	}
}

/*
 * Saves the given user record to the local database through UserDao.update. It returns true when
 * the update call completes and false when it throws SQLException. In both cases the helper is
 * released in the finally block.
 */
package com.ixvefen.task;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.db.dao.UserDao;
import com.ixvefen.exceptions.AuthenticationException;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class UpdateMyProfileDBCommand implements Command<Boolean> {

	private CannonballUserData user;

	public UpdateMyProfileDBCommand(CannonballUserData user) {
		this.user = user;
	}

	@Override
	public Boolean execute(ResultReceiver receiver) throws AuthenticationException {
		Context context = App.getContext();
		try {
			DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			UserDao userDao = helper.getUserDao();
			userDao.update(user);
		} catch (SQLException e) {
			e.printStackTrace();
			// The finally block still runs before this false is returned, so the helper is never
			// left held.
			return false;
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return true;
	}
}

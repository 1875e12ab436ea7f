/*
 * Fetches users by id, parses them into CannonballUserData and saves them to the local user table
 * before returning them. The ids fill the {ids} placeholder as a JSON array. Persistence happens
 * only after the shared request in the base class has returned a result.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.UsersParser;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;

public class GetAllUsersCommand extends GetCannonballRestCommand<ArrayList<CannonballUserData>> {
	private static final String TAG = GetAllUsersCommand.class.getSimpleName();
	
	
	
	public GetAllUsersCommand(final Context context, final ArrayList<String> ids) {
		super("users/index?ids={ids}", context);
		final JSONArray id = new JSONArray(ids);
		params.put("ids", id);
		parser = new UsersParser();
	}

	@Override
	public ArrayList<CannonballUserData> execute(final ResultReceiver receiver) {
		final ArrayList<CannonballUserData> users = super.execute(receiver);
		
		// Helper acquisition and release are paired around the insert. A database failure is
		// logged and does not change the returned list.
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(),
                DatabaseHelper.class);
        try {
        	helper.getUserDao().insertUsers(users);
        } catch (SQLException e) {
            LogUtil.log(TAG, "SQLException while create if not exist", e);
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        
		return users;
	}

}

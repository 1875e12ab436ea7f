/*
 * Loads one user's data by id: the uuid given to the constructor fills the {id} query parameter,
 * and FriendParser turns the reply into a FriendUserData that execute returns unchanged.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.data.FriendUserData;
import com.ixvefen.parser.apiv2.FriendParser;

public class GetFriendUserDataCommand extends GetCannonballRestCommand<FriendUserData> {

	private String uuid;

	public GetFriendUserDataCommand(Context context, String uuid) {
		super("users?id={id}", context);
		this.uuid = uuid;
		params.put("id", uuid);
		parser = new FriendParser();
	}

	@Override
	public FriendUserData execute(ResultReceiver receiver) {
		return super.execute(receiver);
	}

}

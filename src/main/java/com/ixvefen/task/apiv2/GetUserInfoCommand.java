/*
 * Requests plan-status data for one user, and a parser that is given the same uid turns it into a
 * list of integers. The inherited execute is used unchanged.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.parser.apiv2.GetUserInfoParser;

import java.util.ArrayList;

public class GetUserInfoCommand extends GetCannonballRestCommand<ArrayList<Integer>> {

	public static final int ATTENDING_COUNT = 0;
	public static final int CREATING_COUNT = 1;

	public GetUserInfoCommand(Context context, String uid) {
		super("plan-status/index/user/{uuid}", context);

		params.put("uuid", uid);

		parser = new GetUserInfoParser(uid);
	}

}

/*
 * Fetches all plan statuses of one user from the plan-status endpoint. It fills the uuid into the
 * path and parses the response with PlansStatusParser through the base execute.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.PlanStatus;
import com.ixvefen.parser.apiv2.PlansStatusParser;

import java.util.ArrayList;

public class GetPlanStatusCommand extends GetCannonballRestCommand<ArrayList<PlanStatus>> {

	public GetPlanStatusCommand(Context context, String uuid, boolean previuosMonthTimeFilter) {
		super("plan-status/index/user/{uuid}", context);

		params.put("uuid", uuid);

		parser = new PlansStatusParser();
	}
}

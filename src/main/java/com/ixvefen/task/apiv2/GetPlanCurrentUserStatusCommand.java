/*
 * Fetches the current user's status for one plan from the plan-status endpoint and writes it onto
 * the given event. The constructor fills the planId and user placeholders from the event and the
 * logged-in user. execute then copies the first returned status onto the event, or "1" when the
 * list is empty.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.parser.apiv2.PlansStatusParser;

import java.util.ArrayList;

public class GetPlanCurrentUserStatusCommand extends GetCannonballRestCommand<ArrayList<PlanStatus>> {

	private EventData event;

	public GetPlanCurrentUserStatusCommand(Context context, EventData event) {
		super("plan-status/index?plan={planId}&user={user}", context);

		this.event = event;
		params.put("planId", event.getEid());
		// A user must be logged in when the command is built, because the uuid is read from
		// LoginManager right away.
		params.put("user", LoginManager.getInstance().getCurrentUserData().getUuid());

		parser = new PlansStatusParser();
	}

	@Override
	public ArrayList<PlanStatus> execute(ResultReceiver resultReceiver) {
		ArrayList<PlanStatus> plansStatuses=super.execute(resultReceiver);
		if (plansStatuses.size()>0){
			event.setStatus(String.valueOf(plansStatuses.get(0).getStatus()));
		} else {
			event.setStatus(String.valueOf("1"));
		}
		return plansStatuses;
	}
}

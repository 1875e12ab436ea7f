/*
 * Asks for the current user's status on a list of plans in one request and writes the statuses
 * onto the events. The constructor sends the eids as a JSON array and the user's uuid as query
 * parameters; execute then copies each parsed status onto its event.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.parser.apiv2.PlansStatusParser;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetMultiPlanStatusCommand extends GetCannonballRestCommand<ArrayList<PlanStatus>>{

	private ArrayList<EventData> eventList;
	
	public GetMultiPlanStatusCommand(Context context, ArrayList<EventData> eventList) {
		super("plan-status/index?user={user}&plan={plan}", context);
		this.eventList = eventList;
		JSONArray planIds = new JSONArray();
		for( EventData eventData : eventList){
			planIds.put(eventData.getEid() );
		}
		
		params.put("plan", planIds.toString());
		params.put("user", LoginManager.getInstance().getCurrentUserData().getUuid());
		parser = new PlansStatusParser();
	}

	@Override
	public ArrayList<PlanStatus> execute(ResultReceiver receiver) {
		ArrayList<PlanStatus> result = super.execute(receiver);
		// Statuses are paired with events by index; with 3 events and only 2 statuses, every event
		// gets status "1" instead.
		if( result.size() == eventList.size()){
			for( int i = 0; i< result.size(); i++){
				eventList.get(i).setStatus(String.valueOf(result.get(i).getStatus()));
				
			}
			
		} else {
			for( EventData event : eventList){
				event.setStatus(String.valueOf("1"));
			}
			
		}
		
		
		return result;
	}
	
	

}

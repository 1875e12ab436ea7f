/*
 * Lets the user type a message for an event that is being planned. The event arrives as EventData
 * in EXTRA_EVENT and is kept across recreation through the saved-state bundle. On confirm, the
 * event's message list is replaced by one MessageData from the current user, and the event goes
 * back to the caller with RESULT_OK.
 */
package com.ixvefen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixvefen.analytic.AnalyticActivity;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.EventData;
import com.ixvefen.data.MessageData;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.widget.NewPlanActionBar;

public class NewPlanSayActivity extends AnalyticActivity{
	
	public static final String EXTRA_EVENT =  "EXTRA_EVENT";
	
	private static final String STATE_EVENT = "STATE_EVENT";
	
	private NewPlanActionBar actionBar;
	private EditText editText;

	
	private EventData eventData;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_plan_sayactivity);
		// initView must run first, because initListener sets listeners on the action bar that
		// initView looks up.
		initView();
		initListener();
		
		// Saved state takes precedence over the intent, so after recreation the activity uses the
		// event saved in onSaveInstanceState, not the one in the launch intent.
		if(savedInstanceState != null){
			eventData = (EventData) savedInstanceState.getSerializable(STATE_EVENT);
		}else {
			Intent data = getIntent();
			eventData = (EventData) data.getSerializableExtra(EXTRA_EVENT);
		}
		
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_EVENT, eventData);
	}

	private void initView() {
		editText = (EditText)findViewById(R.id.new_plan_sayactivity_edittext);
		actionBar = (NewPlanActionBar) findViewById(R.id.new_plan_sayactivity_actionbar);
		actionBar.setType(NewPlanActionBar.ActionBarTypes.TWO_BUTTONS_LAYOUT);
		actionBar.setTitle(getString(R.string.new_plan_say_title));
	}

	private void initListener() {

		actionBar.setLeftButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller gets RESULT_CANCELED and no event.
				finish();
				
			}
		});	
		
		actionBar.setRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only empty input is ignored; whitespace counts toward the length, so "  "
				// (length 2) is accepted as a message.
				if(editText.length() != 0){
					
					MessageData messageData = new MessageData();
					messageData.setMessage(editText.getText().toString());
					messageData.setUuid(LoginManager.getInstance().getCurrentUserData().getUuid());
					messageData.user = LoginManager.getInstance().getCurrentUserData();
					// Converts milliseconds to whole seconds; for example, 12,345,678 ms becomes
					// 12,345.
					messageData.setTimestamp((int) (System.currentTimeMillis() / 1000));
					messageData.setCreatedAt(DateFormatUtil.longToInt(System.currentTimeMillis()));
					
					// Clearing first leaves the event with exactly one message, the one just
					// typed.
					eventData.clearMessageList();
					eventData.addMessage(messageData);
					toSaveResult();
				}
				
			}
		});		
		
	}

	private void toSaveResult() {
		Intent data = new Intent();
		data.putExtra(EXTRA_EVENT, eventData);
		setResult(RESULT_OK, data);
		finish();
	}
	

}

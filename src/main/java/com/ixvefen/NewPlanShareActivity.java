/*
 * Reads the plan from the launching intent once in onCreate, then fills the title and image from
 * it. It also wires two buttons, and each builds an outgoing intent around the text from
 * getMessage(). Both click handlers and getMessage read the plan field, which onCreate assigns
 * before any view is set up, so it is in place before a button can be tapped.
 */
package com.ixvefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvefen.data.EventData;
import com.ixvefen.widget.NewPlanActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shares the plan handed over in EXTRA_EVENT by SMS or email, with the same texts as
 * ShareAfterQuickPlan. It sets no result, so a caller waiting for one keeps its plan.
 */
public class NewPlanShareActivity extends Activity {

	private NewPlanActionBar actionBar;
	private EventData plan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_plan_share);

		// The key is the literal string "EXTRA_EVENT", so the caller must put a Serializable
		// EventData under exactly that key.
		plan = (EventData) getIntent().getSerializableExtra("EXTRA_EVENT");

		actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
		actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
		actionBar.setTitle("Share");
		actionBar.setLeftButtonListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.new_plan_share_title)).setText(plan.getActivity());
		ImageLoader.getInstance().displayImage(plan.getImg(), (ImageView) findViewById(R.id.new_plan_share_image));

		findViewById(R.id.new_plan_share_sms_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				// ACTION_VIEW with the mms-sms type opens a messaging compose screen, and the
				// sms_body extra fills in its text.
				sendIntent.setType("vnd.android-dir/mms-sms");
				sendIntent.putExtra("sms_body", getMessage());
				startActivity(sendIntent);
			}
		});

		findViewById(R.id.new_plan_share_email_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Check the plan %s in Cannonball!", plan.getActivity()));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getMessage());
				// The chooser lets the user pick any app that handles text/plain sends; the empty
				// string gives it no title.
				startActivity(Intent.createChooser(sharingIntent, ""));
			}
		});
	}

	/**
	 * Both buttons send this text: the activity name, then a link whose plan parameter is the
	 * event id. For example, activity "Hiking" with eid "42" ends in "?plan=42".
	 */
	private String getMessage() {
		return String.format("Check the plan %s in Cannonball! http://www.plans.example/v2/?plan=%s", plan.getActivity(), plan.getEid());
	}
}

/*
 * Shows a confirmation screen for a newly created plan taken from the "plan" intent extra, loads
 * the plan's image, and offers four ways onward: post to the user's Facebook feed, send an SMS,
 * share through a chooser, or skip to the event view. When App.isLoggedIn() is true, Facebook
 * posting goes straight to postStatusUpdate. Otherwise loginOnFacebook starts a login. Its result
 * comes back through onActivityResult into the CallbackManager, and its callback fetches the
 * profile and then posts. Every listener reads the plan field, so setData must have run before any
 * button is tapped.
 */
package com.ixvefen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.util.DateFormatUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAfterQuickPlan extends Activity {

    private TextView planText;
    private ImageView planImage;
    private Button facebookButton;
    private Button smsButton;
    private Button emailButton;
    private Button skipButton;
    private CallbackManager mCallbackManager;
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream");
    private static Runnable run;
    private EventData plan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	     setContentView(R.layout.activity_share_after_quick);
	     // The callback manager must exist before loginOnFacebook registers with it and before
	     // onActivityResult forwards results to it.
	     mCallbackManager = CallbackManager.Factory.create();
	        
	     initViews();
	     initListeners();
	     // setData runs after the listeners are attached, but the listeners read plan only when
	     // clicked, so plan is set by then.
	     setData();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards each activity result to the Facebook SDK's callback manager so login results
		// reach the callback registered in loginOnFacebook.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
		// The static Runnable is an anonymous inner class holding this activity, so it is cleared
		// here to keep the finished activity from staying referenced.
		run = null;
		super.onDestroy();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }

	private void initViews() {
		planText = (TextView)findViewById(R.id.plan_title);
		planImage = (ImageView)findViewById(R.id.plan_image);
		facebookButton = (Button)findViewById(R.id.plan_facebook_button);
		smsButton = (Button)findViewById(R.id.plan_sms_button);
		emailButton = (Button)findViewById(R.id.plan_email_button);
		skipButton = (Button)findViewById(R.id.plan_skip_button);
	}
	
	private void initListeners() {
		facebookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The login check decides between posting at once and logging in first; after a
				// login the post is made from the login callback.
				if (App.isLoggedIn()) {
					postStatusUpdate();
				} else {
					loginOnFacebook();
				}
			}
		});
		
		smsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// The message carries the plan's activity name and its eid as the plan query
				// value, so "Dinner" with eid "42" ends in "?plan=42".
				String message = String.format("Check the plan %s in Cannonball! http://www.plans.example/v2/?plan=%s", plan.getActivity(), plan.getEid());
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				// This MIME type with an ACTION_VIEW intent opens a messaging app with the text
				// prefilled from the "sms_body" extra.
				sendIntent.setType("vnd.android-dir/mms-sms");
				sendIntent.putExtra("sms_body", message); 
				startActivity(sendIntent);

			}
		});
		
		emailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String message = String.format("Check the plan %s in Cannonball! http://www.plans.example/v2/?plan=%s", plan.getActivity(), plan.getEid());
				
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("Check the plan %s in Cannonball!", plan.getActivity()));
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				// The chooser lets the user pick any app that accepts text/plain, with the subject
				// and body filled from the extras above.
				startActivity(Intent.createChooser(sharingIntent, ""));
			}
		});
		
		skipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ShareAfterQuickPlan.this, EventViewActivity.class);
				// Hands over the whole plan plus its birthday flag under the event view's own key.
				intent.putExtra("EXTRA_EVENT_DATA", plan);
				intent.putExtra(EventViewActivity.IS_FB_BIRTHDAY, plan.getFbBirthday());
				startActivity(intent);
				// Finishing removes this screen, so going back from the event view does not return
				// here.
				finish();
			}
		});
	}
	
	private void setData() {
		// Requires extras holding an EventData under "plan"; started without extras, getExtras()
		// returns null and this line throws.
		plan = (EventData) getIntent().getExtras().get("plan");
		planText.setText(String.format("Congratulations! Your plan '%s' has been created successfully!", plan.getActivity()));
		// Loads the image asynchronously; the bitmap is set only on successful completion, so a
		// failed or cancelled load leaves the image view as laid out.
		ImageLoader.getInstance().loadImage(plan.getImg(), new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {}
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				planImage.setImageBitmap(loadedImage);
			}
			public void onLoadingCancelled(String imageUri, View view) {}
		});
	}
	
	private void postStatusUpdate() {
    	run = new Runnable() {
    		
    			public void run() 
    			{	                       
    				JSONObject jsonobj = new JSONObject();
    				try {
    					long startDate=plan.getStartDate();
    					long endDate=plan.getEndDate();
    					String time;
    					// Birthday plans show the full start date followed by "All Day"; other
    					// plans show the full start date, then the start and end times separated
    					// by a slash.
    					if(plan.getFbBirthday()){
    						time = String.format("%s - %s",DateFormatUtil.formatFullDate(getApplicationContext(), startDate),"All Day");    						
    					}else{
    						time = String.format("%s - %s/%s", DateFormatUtil.formatFullDate(getApplicationContext(), startDate),DateFormatUtil.formatTime2(getApplicationContext(), startDate),DateFormatUtil.formatTime2(getApplicationContext(), endDate));    						
    					}
    					jsonobj.put("message", "Check the plan in Cannonball! " + time);
    					jsonobj.put("name", plan.getActivity());
    					jsonobj.put("link", "http://www.plans.example/v2/?plan=" + plan.getEid());
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    				// Posts to me/feed using the SDK's current access token; the toast is shown
    				// once the request completes, and the response is not inspected.
    				GraphRequest request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/feed", jsonobj, new GraphRequest.Callback() {
    					public void onCompleted(GraphResponse response) {
    						Toast.makeText(ShareAfterQuickPlan.this, "Shared on Facebook", Toast.LENGTH_LONG).show();
    					}
    				});
    				request.executeAsync();
    			}

    	}; 
    		// The task runs right away on the calling thread; only the network call itself is
    		// asynchronous, through executeAsync.
    		run.run();
    }
	
	private void loginOnFacebook() {
		// Registering the callback just after starting the login still works, because the result
		// arrives later through onActivityResult.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
					public void onSuccess(LoginResult loginResult) {
						final CannonballUserData fbUser = new CannonballUserData();
						fbUser.setFbtoken(loginResult.getAccessToken().getToken());
						fbUser.setFbid(loginResult.getAccessToken().getUserId());
						// After login, the profile is fetched and then the plan is posted; the app's
						// own session is left as it is. Email is set only when the response contains it.
						GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()
								{
									public void onCompleted(JSONObject object, GraphResponse response) 
									{
										try {
											// If "name" is missing, getString throws, and the
											// catch shows an error toast without posting.
											fbUser.setFirstName(object.getString("name"));
											if(object.has("email")) {
												fbUser.setEmail(object.getString("email"));
											}
											postStatusUpdate();
										} catch (JSONException e) {
											e.printStackTrace();
											Toast.makeText(ShareAfterQuickPlan.this, "Something went wrong", Toast.LENGTH_LONG).show();
										}
									}
								});
								Bundle parameters = new Bundle();
				                // Limits the profile request to the id, name and email fields.
				                parameters.putString("fields", "id, name, email");
				                request.setParameters(parameters);
				                request.executeAsync();
					}

					public void onCancel() {
						 // A cancelled login still attempts the post, using whatever access token
						 // the SDK currently holds.
						 postStatusUpdate();
					}

					public void onError(FacebookException e) {
						Toast.makeText(ShareAfterQuickPlan.this, "Something went wrong", Toast.LENGTH_LONG).show();
					}
		});
	}
}

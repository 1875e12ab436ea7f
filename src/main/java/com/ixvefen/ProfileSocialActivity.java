/*
 * Lets the signed-in user turn plan sharing to Facebook and Twitter on or off with two switch
 * rows. Turning a switch on starts that network's login, and the resulting tokens go to the server
 * as an AccountUpdateCommand run by HttpService, whose progress comes back through
 * AccountUpdateReceiver. Turning a switch off runs DisconnectAsincTask, which clears the token on
 * the server and then in the stored login data. The State object carries the result receiver and
 * any running disconnect task across configuration changes; it is attached to each new instance in
 * onCreate and detached in onDestroy, so results reach the current screen instead of a destroyed
 * one.
 */
package com.ixvefen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.ixvefen.analytic.AnalyticActivity;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.TwitterUserData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.AccountUpdateCommand;
import com.ixvefen.task.SocialDisconnectCommand;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.Settings;
import com.ixvefen.util.SocialUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.widget.AddSocialNetworkView;
import com.ixvefen.widget.NewPlanActionBar;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.RestClientException;

public class ProfileSocialActivity extends AnalyticActivity {

	// Social network ids used for disconnecting
	private static final int FB = 1;
	/**
	 * FS has no switch on this screen: showProgressBar does nothing for it, but updateUserData and
	 * the disconnect task still map it to the "fstoken" field.
	 */
	private static final int FS = 2;
	private static final int TW = 3;

	/**
	 * Passed to showDialog and dismissDialog by the receiver and matched in onCreateDialog to
	 * build the loading dialog.
	 */
	private static final int PROGRESS_DIALOG_ID = 1;
	
	/**
	 * CLEAR_TOP together with SINGLE_TOP reuses an instance already on the back stack instead of
	 * stacking a second copy.
	 */
	public static void Start(Context context) {
		context.startActivity(new Intent(context,ProfileSocialActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

	}

	/**
	 * Holds the last data handed to updateAccount, so that the failure branch (result code 1) can
	 * still merge it into userData.
	 */
	private CannonballUserData updatedUserData;

	private State state;

	private CannonballUserData userData;

	private AddSocialNetworkView facebook;

	private AddSocialNetworkView twitter;

	private CallbackManager mCallbackManager;
	
	
	/**
	 * Returned from onRetainNonConfigurationInstance, so the receiver and task survive a rotation
	 * while the activity itself is recreated.
	 */
	private static class State {

		public DisconnectAsincTask disconnectAsincTask;
		public DetachableResultReceiver accountUpdateReceiver;

		public State() {
			// The Handler binds to the thread that builds State, which is the main thread in
			// onCreate, so receiver results are delivered there and may touch views.
			Handler handler = new Handler();
			accountUpdateReceiver = new DetachableResultReceiver(handler);

		}

		public void attach(ProfileSocialActivity activity) {
			// A new AccountUpdateReceiver is made for each activity instance, because it is an
			// inner class tied to that instance's dialogs and fields.
			accountUpdateReceiver.setReceiver(activity.new AccountUpdateReceiver());
			if (disconnectAsincTask != null) {
				disconnectAsincTask.attach(activity);
			}
		}

		public void detach() {
			accountUpdateReceiver.clearReceiver();
			if (disconnectAsincTask != null) {
				disconnectAsincTask.detach();
			}
		}
	}

	/**
	 * Maps the HttpService result codes: 0 shows the progress dialog, 2 is success with the server
	 * copy in EXTRA_RESULT, and 1 is failure with EXTRA_ERROR_CODE.
	 */
	private class AccountUpdateReceiver implements DetachableResultReceiver.Receiver {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case 2: {
				dismissDialog(PROGRESS_DIALOG_ID);
				CannonballUserData userData = (CannonballUserData) resultData.getSerializable("EXTRA_RESULT");
				afterAccountUpdate(userData);
				break;
			}
			case 1: {
				TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), ProfileSocialActivity.this);
				dismissDialog(PROGRESS_DIALOG_ID);
				// On failure the data that was sent is merged anyway, so the locally stored user
				// reflects the attempted link.
				afterAccountUpdate(updatedUserData);
				break;
			}
			case 0: {
				showDialog(PROGRESS_DIALOG_ID);
				break;
			}
			}
		}
	}

	public static final int TYPE_SIMPLE = 0;
	public static final int TYPE_LINK_FOURSQUARE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_social);
		userData = LoginManager.getInstance().getCurrentUserData();

		// Non-null only when the previous instance was destroyed for a configuration change and
		// returned its State.
		state = (State) getLastNonConfigurationInstance();
		if (state == null) {
			state = new State();
		}
		// Attaching here lets a task or receiver left over from the previous instance report to
		// this one.
		state.attach(this);
		
		mCallbackManager = CallbackManager.Factory.create();

		NewPlanActionBar actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
		actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
		actionBar.setTitle(getString(R.string.profile_social_action_bar_title));
		actionBar.setLeftButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// initView must find the views before setData sets the switches; listeners are added only
		// afterwards, so the initial setChecked calls do not start a login or disconnect.
		initView();
		setData();
		setListeners();
		checkSocialButtons();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rezult = false;
		// Back returns RESULT_OK with an empty intent, so the caller can tell the screen was left
		// normally.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			ProfileSocialActivity.this.finish();
			rezult = true;
		} else {
			rezult = super.onKeyDown(keyCode, event);
		}
		return rezult;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case PROGRESS_DIALOG_ID: {
			dialog = DialogUtil.createProgressDialog(this, R.string.loading_dialog_text);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Forwards the result to the Facebook CallbackManager, which delivers it to the callback
	    // registered in loginOnFacebook.
	    mCallbackManager.onActivityResult(requestCode, resultCode, data);

	}

	private void initView() {

		Typeface regularTypeface = FontUtil.getRobotoRegular(this);

		facebook = (AddSocialNetworkView) findViewById(R.id.profile_social_add_facebook);
		facebook.setData(0, regularTypeface);
		facebook.setTitle(R.string.profile_connect_header_facebook_title);

		twitter = (AddSocialNetworkView) findViewById(R.id.profile_social_add_twitter);
		twitter.setData(1, regularTypeface);
		twitter.setTitle(R.string.profile_connect_header_twitter_title);
	}
	
	private void setData(){
		final Settings settings = ((App) getApplication()).getSettings();
		boolean fbShare = settings.getBoolean("share_fb", false);
		boolean twShare = settings.getBoolean("share_tw", false);
		String twitterToken = settings.getString("tw_token");
		// Facebook shows as on only when the app is logged in and share_fb is set; Twitter also
		// needs a non-empty tw_token, so share_tw true with tw_token "" shows off.
		if(App.isLoggedIn() && fbShare){
			facebook.setChecked(true);
		}else{
			facebook.setChecked(false);
		}
		
		if(twitterToken != null && !twitterToken.equals("") && twShare){
			twitter.setChecked(true);
		}else{
			twitter.setChecked(false);
		}
		
	}

	private void setListeners() {

		final Settings settings = ((App) getApplication()).getSettings();
		final CannonballUserData user = LoginManager.getInstance().getCurrentUserData();
		
		facebook.getSharePlansSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference is written before any network call, so it records the switch
				// position even if the login or disconnect then fails.
				settings.putBoolean("share_fb", isChecked);	
				if(!isChecked){
					// Logs out of the Facebook SDK session before the server-side token is
					// cleared.
					com.facebook.login.LoginManager.getInstance().logOut();
					disconnect(FB);
				}else{
					loginOnFacebook();
				}
				LoginManager.storeLoginData(user);
			}
		});
		
		twitter.getSharePlansSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.putBoolean("share_tw", isChecked);	
				if(!isChecked){
					disconnect(TW);
				}else{
					linkTwitter();
				}
				LoginManager.storeLoginData(user);
			}
		});
		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		state.detach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return state;
	}

	@SuppressWarnings("deprecation")
	public void afterAccountUpdate(CannonballUserData updateUserData) {
		// Only non-null fields are copied: a Facebook-only result with null Twitter fields leaves
		// the existing Twitter id, name, key and token as they were.
		if (updateUserData.getFbid() != null) {
			userData.setFbid(updateUserData.getFbid());
		}
		if (updateUserData.getFbtoken() != null) {
			userData.setFbtoken(updateUserData.getFbtoken());
		}

		if (updateUserData.getTwid() != null) {
			userData.setTwid(updateUserData.getTwid());
		}

		if (updateUserData.getTwname() != null) {
			userData.setTwname(updateUserData.getTwname());
		}

		if (updateUserData.getTwkey() != null) {
			userData.setTwkey(updateUserData.getTwkey());
		}

		if (updateUserData.getTwtoken() != null) {
			userData.setTwtoken(updateUserData.getTwtoken());
		}

		// Persists the merged user first, then refreshes the rows from the share settings.
		LoginManager.storeLoginData(userData);
		checkSocialButtons();
	}

	@SuppressWarnings("deprecation")
	protected void linkTwitter() {
		SocialUtil.TwitterCallback callback = new SocialUtil.TwitterCallback() {

			@Override
			public void afterAuth(TwitterUserData twUser) {
				Settings settings;
				settings = ((App) getApplication()).getSettings();
				
				// The token and secret are kept both in userData and in settings, where setData
				// reads tw_token on the next start.
				userData.setTwtoken(twUser.getToken());
				userData.setTwtokenSecret(twUser.getSecret());
				settings.putString("tw_token", twUser.getToken());
				settings.putString("tw_token_secret", twUser.getSecret());
				updateAccount(userData);
			}

		};

		SocialUtil.getInstance().loginWithTwitter(this, callback);
	}

	private void checkSocialButtons() {
		
		Settings settings;
		settings = ((App) getApplication()).getSettings();
		
		facebook.setVisibility(settings.getBoolean("share_fb", false));
		twitter.setVisibility(settings.getBoolean("share_tw", false));

	}

	
	/**
	 * Clears the disconnected network's token with an empty string, e.g. disconnect(TW) leaves
	 * twtoken as "", then persists the user.
	 */
	private void updateUserData(int currentDisconnect) {

		
		switch (currentDisconnect) {
		case FB: {
			userData.setFbtoken("");
			break;
		}
		case FS: {
			userData.setFstoken("");
			break;
		}
		case TW: {
			userData.setTwtoken("");
			break;
		}
		}

		LoginManager.storeLoginData(userData);
	}

	/**
	 * Replaces any earlier task reference in State, so only the newest disconnect is reattached
	 * after a rotation.
	 */
	private void disconnect(int network) {
		state.disconnectAsincTask = new DisconnectAsincTask();
		state.disconnectAsincTask.currentDisconnect = network;
		state.disconnectAsincTask.attach(this);
		state.disconnectAsincTask.execute();
	}

	private void showProgressBar(boolean show, int currentDisconnect) {
		switch (currentDisconnect) {
		case FB: {
			facebook.getProgressBar().setVisibility(show ? View.VISIBLE : View.GONE);
			break;
		}
		case FS: {
			break;
		}
		case TW: {
			twitter.getProgressBar().setVisibility(show ? View.VISIBLE : View.GONE);
			break;
		}
		}
	}

	/**
	 * Runs a server disconnect off the main thread; activity is set by attach and cleared by
	 * detach, and onPostExecute checks it before touching the UI.
	 */
	private class DisconnectAsincTask extends AsyncTask<Object, Void, Message> {

		private ProfileSocialActivity activity;

		int currentDisconnect;

		@Override
		protected void onPreExecute() {
			showProgressBar(true, currentDisconnect);
			super.onPreExecute();
		}

		@Override
		protected Message doInBackground(Object... arg0) {
			// Names the token field the server should clear; an id outside FB, FS and TW leaves it
			// as "".
			String type = "";

			switch (currentDisconnect) {
			case FB: {
				type = "fbtoken";
				break;
			}
			case FS: {
				type = "fstoken";
				break;
			}
			case TW: {
				type = "twtoken";
				break;
			}
			}

			// what 0 marks success and 2 a RestClientException; a failure result is handed to
			// TransportErrorUtil in onPostExecute.
			Message message = new Message();
			try {
				new SocialDisconnectCommand(activity, userData, type).execute(null);
				message.what = 0;
			} catch (RestClientException e) {
				message.what = 2;
			}
			return message;
		}

		@Override
		protected void onPostExecute(Message result) {
			// Once the screen is gone, only the stored login data is updated.
			if (activity == null) {
				if (result.what == 0) {
					updateUserData(currentDisconnect);
				}
				return;
			}
			if (result.what == 0) {
				activity.updateUserData(currentDisconnect);
				activity.checkSocialButtons();
				activity.showProgressBar(false, currentDisconnect);
			} else {
				TransportErrorUtil.processError(result, activity);
				activity.showProgressBar(false, currentDisconnect);
			}
		}

		public void attach(ProfileSocialActivity activity) {
			this.activity = activity;
		}

		public void detach() {
			this.activity = null;
		}

	}
	
	
	/**
	 * Starts a Facebook read-permission login; on success it builds a CannonballUserData from the
	 * access token, fetches name and email with a Graph "me" request, and passes the result to
	 * updateAccount.
	 */
	private void loginOnFacebook() {
		
		com.facebook.login.LoginManager
		.getInstance()
		.logInWithReadPermissions(this, Arrays.asList("public_profile, email, user_friends"));
		
		com.facebook.login.LoginManager
		.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
		    @Override
			public void onSuccess(LoginResult loginResult) {
		    	final CannonballUserData fbUser = new CannonballUserData();
		    	fbUser.setFbtoken(loginResult.getAccessToken().getToken());
		    	fbUser.setFbid(loginResult.getAccessToken().getUserId());
		    	
		    	GraphRequest request = GraphRequest.newMeRequest(
		    			loginResult.getAccessToken(),
		    	    new GraphRequest.GraphJSONObjectCallback() {
		    	        @Override
		    	        public void onCompleted(JSONObject object, GraphResponse response) {
		    	        	try {
		    	        		fbUser.setFirstName(object.getString("name"));
		    	        		// Email is set only when the response carries it, since a user can
		    	        		// refuse that permission.
		    	        		if(object.has("email")){
		    	        			fbUser.setEmail(object.getString("email"));
		    	        		}
		    	        		updateAccount(fbUser);
		    					
		    				} catch (JSONException e) {
		    					e.printStackTrace();
		    					Toast.makeText(ProfileSocialActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
		    				}
		    	            
		    	        }
		    	    });
		    	Bundle parameters = new Bundle();
		    	parameters.putString("fields", "id, name, email");
		    	request.setParameters(parameters);
		    	request.executeAsync();
		    }

		    @Override
			public void onCancel() {
		    	
		    }

		    @Override
			public void onError(FacebookException error) {
		    	// Unchecks the Facebook row after a login error so the switch no longer shows
		    	// sharing as on.
		    	facebook.setChecked(false);
		    	Toast.makeText(ProfileSocialActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
		    }
		});
	}


	/**
	 * Keeps the data for the failure path, then starts HttpService with the shared receiver so its
	 * progress and result codes reach AccountUpdateReceiver.
	 */
	private void updateAccount(CannonballUserData userData) {
		updatedUserData  = userData;
		
		Intent service = new Intent(this, HttpService.class);
		service.putExtra("EXTRA_STATUS_RECEIVER", state.accountUpdateReceiver);
		service.putExtra("EXTRA_HTTP_COMMAND", new AccountUpdateCommand(this, userData));
		startService(service);
	}
	
}

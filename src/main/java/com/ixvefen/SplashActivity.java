/*
 * Acts as the entry screen: it records any deep link, then sends the user to the main or the
 * unregistered flow. When started with a VIEW intent, it strips the scheme and the two slashes
 * from the data string. If what remains names a profile or a plan with a value after '=', it
 * stores the action and the value in the "schemes" preferences. On each resume, startApp checks
 * the app's saved login. Without a login it opens UnregisteredUserActivity. With one it sends an
 * AccountSelfCommand through HttpService, whose result comes back through AccountSelfReceiver to
 * afterAccountSelf. SplashActivityState holds the result receivers, attached in onCreate and
 * detached in onDestroy.
 */
package com.ixvefen;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.AccountSelfCommand;
import com.ixvefen.util.TransportErrorUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

public class SplashActivity extends Activity{

    /**
     * Used only when starting the main activity; onActivityResult finishes this screen whatever
     * code returns.
     */
    private static final int REQUEST_CODE_MAIN_ACTIVITY = 0;
    
    private SplashActivityState state;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_splash);
    	state = new SplashActivityState();
    	state.attach(this);
    	
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.ixvefen.action.ERROR");
    	filter.addAction("com.ixvefen.action.REGISTERED");
    	// Remember the deep-link target (profile or plan) for later handling
    	if("android.intent.action.VIEW".equals(getIntent().getAction()))
    	{
    			// Dropping the scheme plus one character removes the scheme and colon, and
    			// substring(2) drops the two slashes; for a data string of the scheme, a colon,
    			// two slashes and profile?id=abc, what remains is profile?id=abc.
    			String stringUri = getIntent().getDataString().substring(getIntent().getScheme().length() + 1);
    			stringUri = stringUri.substring(2);		
    			// Mode 0 is MODE_PRIVATE.
    			SharedPreferences prefs = getSharedPreferences("schemes", 0);
    			SharedPreferences.Editor e = prefs.edit();
    			// Only parts[1] is used, so profile?id=abc yields "abc", and a value containing
    			// another '=' is cut at it.
    			String[] parts = stringUri.split("\\=");
    			// Profile is tested before plan, so a string containing both words is stored as a
    			// friend link.
    			if(stringUri.contains("profile") && parts.length > 1)
    			{
    				String uuid = parts[1];
    				e.putString("action", "friend");
    				e.putString("value", uuid);
    				// commit writes to storage synchronously before the next step runs.
    				e.commit();	
    			}
    			else if(stringUri.contains("plan") && parts.length > 1)
    			{
    				String upid = parts[1];
    				e.putString("action", "plan");
    				e.putString("value", upid);
    				e.commit();			
    			}
    	}
    }

    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Clearing the receivers stops a late HTTP result from being delivered to this destroyed
    	// activity.
    	state.detach();
    }
    
    
    @Override
    public void onResume() {
    	super.onResume();
    	CannonballUserData userData = LoginManager.getInstance().getCurrentUserData();
    	if (userData != null && userData.getFbtoken() != null && !"".equals(userData.getFbtoken()))
    	{
    		startApp();
        }
        else
        {
        	startApp();
        }
    }
   
    public void startApp() {
    	// Uses the app's own LoginManager from com.ixvefen.connection, not the Facebook one.
    	if (credentialsHaveBeenSaved()) {
    		accountSelf();
    	} else {
    		startUnregisteredUserActivity();
    		finish();
    	}
    }
    
    private void accountSelf() {
    	CannonballUserData userData = LoginManager.getInstance().getCurrentUserData();
    	
    	// The result returns on state.accountSelfReceiver, which routes it to AccountSelfReceiver.
    	HttpService.request(SplashActivity.this, state.accountSelfReceiver, new AccountSelfCommand(SplashActivity.this, userData));
	}
    
    public void afterAccountSelf(CannonballUserData userData) {
    	LoginManager.storeLoginData(userData);
    	startMainActivity();
    	finish();
	}
    
    private boolean credentialsHaveBeenSaved() {
    	return LoginManager.getInstance().checkLoggedIn();
    }
    
    public void startMainActivity() {
    	Intent newIntent = new Intent(this, NewMainActivity.class);
    	// CLEAR_TOP with SINGLE_TOP reuses an existing main activity instance instead of stacking
    	// a new one.
    	newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	startActivityForResult(newIntent, REQUEST_CODE_MAIN_ACTIVITY);
    }
    
    public void startUnregisteredUserActivity() {
    	final Intent unregisteredUserActivityIntent = new Intent(this, UnregisteredUserActivity.class);
    	unregisteredUserActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(unregisteredUserActivityIntent);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	} 
    
    private class SplashActivityState {
    
    	public DetachableResultReceiver accountSelfReceiver;
    	public DetachableResultReceiver sendDeviceToServerReceiver;
        
         public SplashActivityState() {
             super();
             // The Handler binds to the thread that builds the state, the main thread in onCreate,
             // so results are delivered there.
             final Handler handler = new Handler();
             accountSelfReceiver = new DetachableResultReceiver(handler);
             sendDeviceToServerReceiver = new DetachableResultReceiver(handler);
         }
   
        public void attach(SplashActivity activity) {
        	// activity.new creates the inner-class receivers bound to that activity instance, so
        	// their callbacks can call its methods.
        	accountSelfReceiver.setReceiver(activity.new AccountSelfReceiver());
     		sendDeviceToServerReceiver.setReceiver(activity.new SendDeviceToServerReceiver());
        }
        
        public void detach() {
        	accountSelfReceiver.clearReceiver();
        	sendDeviceToServerReceiver.clearReceiver();
        }
    }
    
    private class AccountSelfReceiver implements DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
				// Code 1 is handled as an error: the error code is reported through
				// TransportErrorUtil and the unregistered flow opens. Code 2 carries the user data
				// under EXTRA_RESULT, and other codes are ignored.
				case 1:
					TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), SplashActivity.this);
					startUnregisteredUserActivity();
					finish();
					break;
				case 2:
					CannonballUserData userData = (CannonballUserData) resultData.getSerializable("EXTRA_RESULT");
					afterAccountSelf(userData);
					break;
				default:
					break;
			}
		}
    }
    
    private class SendDeviceToServerReceiver implements DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
				case 1:
					break;
				case 2:
					System.out.println("DEVICE SERVER");
					break;
				default:
					break;
			}
		}
    }
}

/*
 * Shows the streams the server returns for a keyword passed in the launching intent, and lets the
 * user follow a stream or open its profile. onCreate sets up the views, wires the back button to
 * finish, starts the background fetch, then creates IntroConnectState and attaches this activity
 * to its result receiver. Following a stream sends a command to HttpService along with that
 * receiver, and the service's result comes back to AddFriendsReceiver, which shows an error or a
 * confirmation. onDestroy detaches the receiver and cancels the fetch.
 */
package com.ixvefen;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixvefen.adapter.StreamsAdapter;
import com.ixvefen.asynctask.GetStreamsFromServerAsyncTask;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.PostFriendRequestCommand;
import com.ixvefen.util.CalendarUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.util.ArrayList;

public class PickNewStreamsActivity extends Activity {
	public static final String ADDED_STREAMS = "added_streams";

	// Layout
    private NewPlanActionBar mActionBar;
    private ListView mStreamsList;
    private ProgressBar mProgress;

    /**
     * Holds the receiver that friend-request results come back through; it is created after
     * setData, but is only read from list callbacks that fire after onCreate returns.
     */
    IntroConnectState state;

	// Adapters and Helpers
	private StreamsAdapter mStreamsAdapter;
	private GetStreamsFromServerAsyncTask getStreamsFromServerAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_streams_calendars);
		
		initViews();
		initListeners();
		setData();

        state = new IntroConnectState();
        state.attach(this);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching means a result that arrives after destruction is not passed to this finished
        // activity.
        state.detach();
        if (getStreamsFromServerAsyncTask != null) {
            getStreamsFromServerAsyncTask.cancel(true);
        }
    }

	// Initialization
	private void initViews() {
		mActionBar = (NewPlanActionBar) findViewById(R.id.streams_calendar_action_bar);
		mStreamsList = (ListView) findViewById(R.id.streams_calendar_list);
		mProgress = (ProgressBar) findViewById(R.id.streams_progress);
	}

	private void initListeners() {
		mActionBar.setLeftButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

    private void setData() {
        // Without the keyword extra nothing is fetched, and the action bar keeps the title and
        // type it has from the layout.
        if (getIntent().hasExtra(InterestingCalendarsActivity.CALENDAR_KEYWORD)){
            String keyword = getIntent().getExtras().getString(InterestingCalendarsActivity.CALENDAR_KEYWORD);
            getStreamsWithKeyword(keyword);

            mActionBar.setTitle("Follow");
            mActionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
        } else {
            Toast.makeText(this, "Oops...", 0).show();
        }
    }

	// Stream and Calendar Search Methods
	private void getStreamsWithKeyword(String keyword) {
		mProgress.setVisibility(View.VISIBLE);
		// The task is built only on the first call; its callback holds this activity, so the fetch
		// is cancelled in onDestroy.
		if (getStreamsFromServerAsyncTask == null) {
			getStreamsFromServerAsyncTask = new GetStreamsFromServerAsyncTask(getApplicationContext(), keyword,true, new CalendarUtil.GetStreamsFromServerAsyncTaskCallback() {
				
				@Override
				public void onComplete(final ArrayList<FriendUserData> streams) {
					mProgress.setVisibility(View.GONE);
					
					// A null or empty result only shows a toast, and the list is left without an
					// adapter.
					if (streams != null && streams.size() > 0) {
					mStreamsAdapter = new StreamsAdapter(PickNewStreamsActivity.this, streams, new StreamsAdapter.AddStreamCallback() {
						
						@Override
						public void addStream(FriendUserData stream) {
							postFriendRequest(stream);
						}
					},new StreamsAdapter.StartProfileCallback() {

                        @Override
                        public void startProfileUserActivity(FriendUserData stream) {
                            startProfileActivity(stream);
                        }

                        });
					mStreamsList.setAdapter(mStreamsAdapter);
				}else{
					Toast.makeText(PickNewStreamsActivity.this, "There's no information to show", Toast.LENGTH_LONG).show();
				}
					
				}
			});
		}

		// The thread pool executor lets this fetch run alongside other AsyncTasks instead of
		// waiting in the serial queue.
		getStreamsFromServerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


    private void postFriendRequest(FriendUserData stream){
        Intent i = new Intent(this, HttpService.class);
        i.putExtra("EXTRA_HTTP_COMMAND", new PostFriendRequestCommand(this, stream.getUuid()));
        // The receiver travels in the intent so the service can report back; the result reaches
        // whichever activity is attached at that moment.
        i.putExtra("EXTRA_STATUS_RECEIVER", state.addFriendsReceiver);
        startService(i);
    }

    private void startProfileActivity(FriendUserData user){
            Intent i = new Intent(this, ProfileUserActivity.class);
            // The whole user object goes into the extra, so FriendUserData must be Serializable or
            // Parcelable.
            i.putExtra("EXTRA_USER", user);
            i.putExtra("IS_ACTIVITY", true);
            startActivity(i);
    }

    protected static class IntroConnectState {
        public DetachableResultReceiver addFriendsReceiver;

        public IntroConnectState() {
            // The Handler binds to the thread that builds the state, which is the main thread in
            // onCreate, so results arrive there and can show toasts.
            Handler handler = new Handler();
            addFriendsReceiver = new DetachableResultReceiver(handler);
        }

        public void attach(PickNewStreamsActivity activity) {
            // The inner receiver is bound to the given activity instance, so attaching again
            // replaces the target.
            addFriendsReceiver.setReceiver(activity.new AddFriendsReceiver());
        }

        public void detach() {
            addFriendsReceiver.clearReceiver();
        }
    }

    // Result codes: 1 = failed, 2 = finished
    private  class AddFriendsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Any result code other than 1 or 2 is ignored.
            switch (resultCode) {
                case 1:
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), PickNewStreamsActivity.this);
                    break;
                case 2:
                    Toast.makeText(PickNewStreamsActivity.this, "Stream Added", 1).show();
                    break;
            }
        }
    }
}

/*
 * Runs a two-step onboarding screen. First the user toggles entries in a list of five streams;
 * with at least three picked, the list view is hidden and a second view is shown while background
 * requests go to HttpService. Those requests post the picked interests, follow eight fixed
 * streams, look up recommendations for each interest the server returns, and follow up to two
 * recommended streams per lookup. The totalStreams counter counts replies still awaited across
 * three result receivers; when it reaches zero, one task fetches plans for the next day, and a
 * second saves a response string from shared preferences to the database and opens the main
 * activity. IntroConnectState owns these tasks and receivers; it is attached in onCreate and
 * detached in onDestroy.
 */
package com.ixvefen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.adapter.IntroStreamsAdapter;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.OnboardingUser;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.DataUtil;
import com.ixvefen.task.apiv2.GetPlansIndexComplexCommand;
import com.ixvefen.task.apiv2.GetRecommendedTagsCommand;
import com.ixvefen.task.apiv2.PostFriendRequestCommand;
import com.ixvefen.task.apiv2.PostInterestsCommand;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.util.ArrayList;

public class WelcomeScreen extends Activity {

    private static final String TAG = WelcomeScreen.class.getSimpleName();

    private TextView mNextTextView;
    private ListView mListView;
    /**
     * The five entries built in setData, in display order; the adapter is given this same list.
     */
    private ArrayList<OnboardingUser> mStreams;
    /**
     * Entries currently toggled on, in tap order; membership is decided by OnboardingUser.equals,
     * both here and in isStreamSelected.
     */
    private ArrayList<OnboardingUser> mSelectedStreams;
    /**
     * Streams followed for every user whatever was picked; only their ids are set, and their count
     * seeds totalStreams.
     */
    private ArrayList<OnboardingUser> mDefaultStreams;
    private IntroStreamsAdapter mAdapter;
    private View mFirstView;
    private View mSecondView;
    /**
     * Count of requests still awaiting a result. It starts at the number of default streams (8),
     * grows by one for the interests request, by one per recommendation request and by one per
     * recommended stream to follow, each added before its request is sent. Each result, success or
     * error, lowers it by one, so plans load once, after the last of them.
     */
    protected int totalStreams;
    protected IntroConnectState introConnectState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);
        // The views must be found before initListeners and setData, which use mNextTextView and
        // mListView.
        initViews();
        initListeners();
        setData();
        // The receivers are bound here, before any click can send a request that names them in its
        // intent.
        introConnectState = new IntroConnectState();
        introConnectState.attach(this);
    }

    @Override
    protected void onDestroy() {
        // Detaching first means receiver results and task completions arriving after destruction
        // no longer reach this activity.
        introConnectState.detach();
        super.onDestroy();
    }

    private void initViews() {
        mNextTextView = (TextView) findViewById(R.id.intro_next);
        mListView = (ListView) findViewById(R.id.intro_streams_listview);
        mFirstView = findViewById(R.id.first_view);
        mSecondView = findViewById(R.id.second_view);
    }

    private void initListeners() {
        mNextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picks are read only at click time, so toggling entries off again before the
                // click lowers the count checked here.
                if (mSelectedStreams.size() < 3) {
                    Toast.makeText(WelcomeScreen.this, "Please, select at least 3 streams", Toast.LENGTH_SHORT).show();
                } else {
                    // The picked interests are sent, and each default stream gets its own request.
                    // Every reply counts totalStreams down.
                    addSelectedInterests();
                    addDefaultStreams();
                    mFirstView.setVisibility(View.GONE);
                    mSecondView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadPlans() {
        // executeOnExecutor with the thread pool lets this task run alongside other AsyncTasks
        // instead of queuing behind them on the default serial executor.
        introConnectState.searchAsyncTask = new SearchEventsAsyncTasks(this, false);
        introConnectState.searchAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void saveToDB(String responseString) {
        // An earlier save still pending is cancelled, with interruption allowed, so only the
        // newest response string leads to goToApp.
        if (introConnectState.saveToDBAsyncTask != null) {
            introConnectState.saveToDBAsyncTask.cancel(true);
        }
        introConnectState.saveToDBAsyncTask = new SaveToDBAsyncTasks(this, responseString);
        introConnectState.saveToDBAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setData() {
        mStreams = new ArrayList<>();
        mSelectedStreams = new ArrayList<>();
        // Only Life and News set a category, both 0; the other three entries leave it at whatever
        // OnboardingUser defaults to.
        OnboardingUser life = new OnboardingUser();
        life.setName("Life");
        life.setImageDrawable(R.drawable.ic_featured);
        life.setCategory(0);
        mStreams.add(life);
        OnboardingUser news = new OnboardingUser();
        news.setName("News");
        news.setImageDrawable(R.drawable.ic_news);
        news.setCategory(0);
        mStreams.add(news);
        OnboardingUser entertainment = new OnboardingUser();
        entertainment.setName("Entertainment");
        entertainment.setImageDrawable(R.drawable.ic_festivals);
        mStreams.add(entertainment);
        OnboardingUser tech = new OnboardingUser();
        tech.setName("Tech");
        tech.setImageDrawable(R.drawable.ic_featured);
        mStreams.add(tech);
        OnboardingUser recommended = new OnboardingUser();
        recommended.setName("Recommended");
        recommended.setImageDrawable(R.drawable.ic_mostpopular);
        mStreams.add(recommended);
        mAdapter = new IntroStreamsAdapter(this, mStreams, this);
        mListView.setAdapter(mAdapter);
        mDefaultStreams = new ArrayList<>();
        OnboardingUser defaultStream = new OnboardingUser();
        defaultStream.setId("ee8b7cc262ac29c5d53153f498a435a8");
        mDefaultStreams.add(defaultStream);
        OnboardingUser defaultStream1 = new OnboardingUser();
        defaultStream1.setId("67ae3a2fbfdcf569eb203f1c8c30fdc4");
        mDefaultStreams.add(defaultStream1);
        OnboardingUser defaultStream2 = new OnboardingUser();
        defaultStream2.setId("0f94c2ca74bab507374bfce658e67f78");
        mDefaultStreams.add(defaultStream2);
        OnboardingUser defaultStream3 = new OnboardingUser();
        defaultStream3.setId("a6934010f107496d4b6ffcc823192086");
        mDefaultStreams.add(defaultStream3);
        OnboardingUser defaultStream4 = new OnboardingUser();
        defaultStream4.setId("b301337696f193f953f78c172c00984d");
        mDefaultStreams.add(defaultStream4);
        OnboardingUser defaultStream5 = new OnboardingUser();
        defaultStream5.setId("ab9dad894e327b6b9fc929e8bd3aac3f");
        mDefaultStreams.add(defaultStream5);
        OnboardingUser defaultStream6 = new OnboardingUser();
        defaultStream6.setId("20f9631e06da824676a6a15d45c14196");
        mDefaultStreams.add(defaultStream6);
        OnboardingUser defaultStream7 = new OnboardingUser();
        defaultStream7.setId("5ef5352409f8fa79f94b7a692aa80207");
        mDefaultStreams.add(defaultStream7);
        // This seeds the counter with one slot per default follow request (8 here), before any
        // other request is counted.
        totalStreams = mDefaultStreams.size();
    }

    public boolean isStreamSelected(OnboardingUser stream) {
        // A linear scan using equals; the list holds at most the five entries, so the cost stays
        // small.
        for (int i = 0; i < mSelectedStreams.size(); i++) {
            if (mSelectedStreams.get(i).equals(stream)) {
                return true;
            }
        }
        return false;
    }

    public void selectedUser(OnboardingUser user) {
        // Toggles membership. Tapping News once adds it at the end; tapping it again finds it at
        // its index and removes it.
        int posToRemove = -1;
        for (int i = 0; i < mSelectedStreams.size(); i++) {
            if (mSelectedStreams.get(i).equals(user)) {
                posToRemove = i;
                break;
            }
        }
        if (posToRemove == -1) {
            mSelectedStreams.add(user);
        } else {
            mSelectedStreams.remove(posToRemove);
        }
    }

    public void addSelectedInterests() {
        ArrayList<String> interests = new ArrayList<>();
        for (OnboardingUser stream : mSelectedStreams) {
            // Interests are sent as lowercased names, so "Entertainment" is sent as
            // "entertainment".
            interests.add(stream.getName().toLowerCase());
        }
        addInterests(interests);
    }

    /**
     * A reply of the interests or a recommendation request, success or error: plans load once
     * nothing else is awaited.
     */
    private void replyReceived() {
        totalStreams--;
        if (totalStreams <= 0) {
            loadPlans();
        }
    }

    private void goToApp() {
        NewMainActivity.start(this);
        finish();
    }

    private void addInterests(ArrayList<String> interests) {
        // The slot is added before the request is sent, so replies from the default follows cannot
        // bring the count to zero while this reply is still pending.
        totalStreams++;
        Intent addInterests = new Intent(this, HttpService.class);
        addInterests.putExtra("EXTRA_HTTP_COMMAND", new PostInterestsCommand(this, interests));
        addInterests.putExtra("EXTRA_STATUS_RECEIVER", introConnectState.addInterestsReceiver);
        startService(addInterests);
    }

    private void addStreams(ArrayList<FriendUserData> streams) {
        // The counter is not touched here; GetRecommendationsReceiver adds limitedStreams.size()
        // before calling this. Recommended streams are followed by uuid, not by id.
        for (FriendUserData stream : streams) {
            Intent addStream = new Intent(this, HttpService.class);
            addStream.putExtra("EXTRA_HTTP_COMMAND", new PostFriendRequestCommand(this, stream.getUuid()));
            addStream.putExtra("EXTRA_STATUS_RECEIVER", introConnectState.addStreamsReceiver);
            startService(addStream);
        }
    }

    private void addDefaultStreams() {
        for (OnboardingUser stream : mDefaultStreams) {
            // Each default stream is followed by id, and its reply goes to addStreamsReceiver; its
            // slot was already counted in setData.
            Intent addStream = new Intent(this, HttpService.class);
            addStream.putExtra("EXTRA_HTTP_COMMAND", new PostFriendRequestCommand(this, stream.getId()));
            addStream.putExtra("EXTRA_STATUS_RECEIVER", introConnectState.addStreamsReceiver);
            startService(addStream);
        }
    }

    private void getRecommendedStreams(ArrayList<String> interests) {
        // All lookups are counted before any is sent. For three interests the count rises by 3 at
        // once, so a fast first reply cannot drop it to zero.
        totalStreams += interests.size();
        for (String interest : interests) {
            Intent recommendedStreams = new Intent(this, HttpService.class);
            recommendedStreams.putExtra("EXTRA_HTTP_COMMAND",
                    new GetRecommendedTagsCommand(this, interest));
            recommendedStreams.putExtra("EXTRA_STATUS_RECEIVER", introConnectState.getRecommendationsReceiver);
            startService(recommendedStreams);
        }
    }

    /**
     * Fetches plans in the background, then passes a stored response string to saveToDB; the
     * activity reference is swapped through attach and detach.
     */
    private class SearchEventsAsyncTasks extends AsyncTask<Object, Void, Message> {

        private Activity activity;

        public SearchEventsAsyncTasks(Activity activity, boolean refresh) {
            this.activity = activity;
        }

        @Override
        protected Message doInBackground(Object... params) {
            Message message = new Message();
            try {
                // The window runs from now to 24 hours later, in epoch seconds; a start of
                // 1,000,000 gives an end of 1,086,400.
                Long start = System.currentTimeMillis() / 1000;
                Long end = start + 3600 * 24;

                GetPlansIndexComplexCommand getPlansCommand = new GetPlansIndexComplexCommand(this.activity, start,
                        end, 0.0, 0.0, 24900f, false, new String[]{});
                // what encodes the outcome for onPostExecute: 0 for success, 1 for an
                // AuthenticationException, and 2 for any other exception, with the exception
                // message in obj.
                message.obj = getPlansCommand.execute(null);
                message.what = 0;
            } catch (AuthenticationException ae) {
                LogUtil.log(WelcomeScreen.this, TAG, "AuthenticationException while search events request", ae);
                message.what = 1;
                message.obj = ae.getMessage();
            } catch (Exception e) {
                LogUtil.log(WelcomeScreen.this, TAG, "Problem while search events request", e);
                message.what = 2;
                message.obj = e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(Message result) {
            // A null activity means detach ran after onDestroy, so nothing touches the destroyed
            // screen.
            if (activity == null) {
                return;
            }
            switch (result.what) {
                case 0:
                    // The string saved comes from the RESPONSE_STRING preferences, not from
                    // message.obj. An absent or empty string starts no save, so goToApp is not
                    // reached from here.
                    SharedPreferences spResponseString = getSharedPreferences("RESPONSE_STRING", MODE_PRIVATE);
                    String responseString = spResponseString.getString("responseString", "");
                    if (!responseString.isEmpty()) {
                        saveToDB(responseString);
                    }
                    break;
                default:
                    // Both error codes, 1 and 2, are handed over with the whole Message, including
                    // the exception text in obj.
                    TransportErrorUtil.processError(result, WelcomeScreen.this);
                    break;
            }
        }

        public void attach(Activity activity) {
            this.activity = activity;
        }

        public void detach() {
            this.activity = null;
        }
    }

    /**
     * Writes the response string to the database off the main thread, then leaves for the main
     * activity unless it has been detached.
     */
    private class SaveToDBAsyncTasks extends AsyncTask<Void, Void, Message> {

        private Activity activity;
        private String responseString;

        public SaveToDBAsyncTasks(Activity activity, String responseString) {
            this.activity = activity;
            this.responseString = responseString;
        }

        @Override
        protected Message doInBackground(Void... params) {
            Message message = new Message();
            DataUtil.saveDataToDatabase(activity, responseString);
            message.what = 0;
            return message;
        }

        @Override
        protected void onPostExecute(Message result) {
            if (activity == null) {
                return;
            }
            // Runs on the main thread after the write in doInBackground has returned.
            goToApp();
        }

        public void attach(Activity activity) {
            this.activity = activity;
        }

        public void detach() {
            this.activity = null;
        }
    }

    /**
     * Static, so it holds no hidden reference to an activity; each link to one is made through
     * attach and broken through detach.
     */
    protected static class IntroConnectState {

        public SearchEventsAsyncTasks searchAsyncTask;
        public SaveToDBAsyncTasks saveToDBAsyncTask;

        public DetachableResultReceiver addInterestsReceiver;
        public DetachableResultReceiver getRecommendationsReceiver;
        public DetachableResultReceiver addStreamsReceiver;

        public IntroConnectState() {
            // The Handler binds to the creating thread's looper, here the main thread from
            // onCreate, so all three receivers deliver results there.
            Handler handler = new Handler();
            addInterestsReceiver = new DetachableResultReceiver(handler);
            getRecommendationsReceiver = new DetachableResultReceiver(handler);
            addStreamsReceiver = new DetachableResultReceiver(handler);
        }

        public void attach(WelcomeScreen activity) {
            // activity.new creates receivers tied to the given instance, so their callbacks update
            // that activity's counter and start its requests.
            addInterestsReceiver.setReceiver(activity.new AddInterestsReceiver());
            getRecommendationsReceiver.setReceiver(activity.new GetRecommendationsReceiver());
            addStreamsReceiver.setReceiver(activity.new AddStreamsReceiver());
            if (searchAsyncTask != null) {
                searchAsyncTask.attach(activity);
            }
            if (saveToDBAsyncTask != null) {
                saveToDBAsyncTask.attach(activity);
            }
        }

        public void detach() {
            // Clearing the receivers stops later HttpService results from calling into this
            // activity.
            addInterestsReceiver.clearReceiver();
            getRecommendationsReceiver.clearReceiver();
            addStreamsReceiver.clearReceiver();
            if (searchAsyncTask != null) {
                searchAsyncTask.detach();
            }
            if (saveToDBAsyncTask != null) {
                saveToDBAsyncTask.detach();
            }
        }
    }

    /**
     * Handles the interests reply. Code 2 is success and carries the interests list under
     * EXTRA_RESULT; code 1 is an error with EXTRA_ERROR_CODE; other codes are ignored and do not
     * count down.
     */
    private class AddInterestsReceiver implements DetachableResultReceiver.Receiver {

        @SuppressWarnings("unchecked")
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 2:
                    ArrayList<String> interests = (ArrayList<String>) resultData
                            .getSerializable("EXTRA_RESULT");
                    // The lookups are counted before this reply is counted off. With one slot left
                    // and three interests returned, the count goes 1, then 4, then 3, instead of
                    // reaching 0 and loading plans too soon.
                    getRecommendedStreams(interests);
                    replyReceived();
                    break;
                case 1:
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, WelcomeScreen.this);
                    replyReceived();
                    break;
            }
        }
    }

    private class GetRecommendationsReceiver implements DetachableResultReceiver.Receiver {

        @SuppressWarnings("unchecked")
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 2:
                    ArrayList<FriendUserData> streams = (ArrayList<FriendUserData>) resultData
                            .getSerializable("EXTRA_RESULT");
                    // A null result adds no streams.
                    if (streams != null) {
                        ArrayList<FriendUserData> limitedStreams = new ArrayList<>();
                        // Only the first two recommended streams are kept, so a reply of five
                        // streams leads to two follow requests.
                        int i = 2;
                        for (FriendUserData stream : streams) {
                            if (i > 0) {
                                limitedStreams.add(stream);
                                i--;
                            }
                        }
                        // Both follow slots are added before the requests start, and before
                        // replyReceived removes this lookup's slot.
                        totalStreams += limitedStreams.size();
                        addStreams(limitedStreams);
                    }
                    replyReceived();
                    break;
                case 1: {
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, WelcomeScreen.this);
                    replyReceived();
                }
            }
        }
    }

    private class AddStreamsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Follow replies for both default and recommended streams arrive here, and each one
            // counts off one slot.
            switch (resultCode) {
                case 2:
                    totalStreams--;
                    if (totalStreams <= 0) {
                        //all streams are done
                        loadPlans();
                    }
                    break;
                case 1: {
                    // An error still frees its slot, so one failed follow does not keep the plans
                    // from loading.
                    replyReceived();
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, WelcomeScreen.this);
                    break;
                }
            }
        }
    }
}

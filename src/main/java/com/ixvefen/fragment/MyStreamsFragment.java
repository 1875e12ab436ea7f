/*
 * Lists streams fetched by a GetMyStreamsCommand that runs in HttpService. onCreateView inflates
 * the layout, opens a progress dialog and wires the action-bar buttons. onStart reads the optional
 * event and IS_ACTIVITY extras from the host intent, builds a State whose result receiver points
 * at this fragment, and starts the request. StreamsReceiver takes the reply and either builds a
 * StreamsAdapter over the returned list or shows an error. When an event was passed in, each row's
 * button attaches that stream to the event as the activity result, and tapping a row opens the
 * stream as a profile.
 */
package com.ixvefen.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.CreateStreamsActivity;
import com.ixvefen.ProfileUserActivity;
import com.ixvefen.R;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.Stream;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.GetMyStreamsCommand;
import com.ixvefen.util.DateUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class MyStreamsFragment extends Fragment {

    private ListView mListView;

    private TextView mActionBarRightButton;
    private TextView mActionBarLeftButton;

    private ArrayList<Stream> mStreams;
    private StreamsAdapter mAdapter;

    private ProgressDialog mDialog;

    /**
     * Replaced on every onStart, so each start sends a new request bound to a new receiver;
     * onDestroy detaches the latest one.
     */
    private State mState;

    /**
     * Kept across onCreateView calls so that a failed inflation can return the previous view;
     * before a new inflate, it is taken out of any old parent.
     */
    private View view;


    private EventData mEvent;

    public static String IS_ACTIVITY = "IS_ACTIVITY";

    /**
     * Starts false and takes the IS_ACTIVITY extra only when the host intent carries one; only
     * then is the left button shown, and that button finishes the host activity.
     */
    private boolean isActivity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view != null) {
            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeView(view);
            }
        }
        try {
            view = inflater.inflate(R.layout.fragment_my_streams, null);
        } catch (InflateException e) {
            // On an inflation failure the earlier view, or null on a first call, is returned, and
            // no widgets, dialog or listeners are set up on this pass.
            return view;
        }



        mActionBarLeftButton = (TextView) view.findViewById(R.id.action_bar_left_button);
        mActionBarRightButton = (TextView) view.findViewById(R.id.action_bar_right_button);
        mListView = (ListView) view.findViewById(R.id.streams_list_view);

        // This dialog is dismissed by StreamsReceiver, on result code 1 or 2, or in onDestroy.
        mDialog = ProgressDialog.show(getActivity(), "",
                "Loading. Please wait...", true);

        initListeners();

        return view;

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        if (mState != null) {
            mState.detach();
        }
    }

    @Override
    public void onStart() {
        super.onStart();


        // The extras are re-read on every start. A host intent without EXTRA_EVENT leaves mEvent
        // as it was, null on a first start, and rows then hide their add button.
        if (getActivity().getIntent().hasExtra("EXTRA_EVENT")) {
            mEvent = (EventData) getActivity().getIntent().getSerializableExtra("EXTRA_EVENT");
        }

        if (getActivity().getIntent().hasExtra(IS_ACTIVITY)) {
            isActivity = getActivity().getIntent().getBooleanExtra(IS_ACTIVITY, true);
        }

        if (isActivity) {
            mActionBarLeftButton.setVisibility(View.VISIBLE);
        }

        // State must exist before getStreams, which reads mState.streamsReceiver to hand it to the
        // service.
        mState = new State();
        mState.attach(this);


        getStreams();

    }

    private void initListeners() {

        mActionBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        mActionBarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addStream();
            }
        });
    }

    private void getStreams() {

        // Reset to empty here; the receiver later swaps in the service's list rather than filling
        // this one.
        mStreams = new ArrayList<Stream>();

        GetMyStreamsCommand getStreamsCommand = new GetMyStreamsCommand(getActivity());
        Intent i = new Intent(getActivity(), HttpService.class);
        // The command and the receiver go as intent extras, so the outcome arrives later through
        // StreamsReceiver rather than here.
        i.putExtra("EXTRA_HTTP_COMMAND", getStreamsCommand);

        i.putExtra("EXTRA_STATUS_RECEIVER", mState.streamsReceiver);
        getActivity().startService(i);

    }

    private void addStream() {


        Intent i = new Intent(getActivity(), CreateStreamsActivity.class);
        startActivity(i);
    }

    private void assignStreamToEvent(Stream stream) {

        // Only reached from a row button, which is visible only when mEvent is non-null. The event
        // is changed in place and set as RESULT_OK data, but the activity is not finished here, so
        // the result is delivered whenever the host closes.
        mEvent.setMyStream(stream);

        Intent i = new Intent();
        i.putExtra("EXTRA_EVENT", mEvent);
        getActivity().setResult(Activity.RESULT_OK, i);

    }





    /**
     * Binds each Stream to a streams_calendar_item row. Its own mStreams is the list it was built
     * with, which is the fragment's list at that moment.
     */
    public class StreamsAdapter extends ArrayAdapter<Stream> {

        private LayoutInflater mInflater;
        private List<Stream> mStreams;

        public StreamsAdapter(Context context, List<Stream> objects) {
            super(context, R.layout.streams_calendar_item, objects);
            mInflater = LayoutInflater.from(context);
            mStreams = objects;




        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.streams_calendar_item, parent, false);

            }

            // Views are looked up on every call, including for recycled rows, and every listener
            // below is reassigned so that it captures this row's position.
            final CircularImageView streamImage = (CircularImageView) convertView.findViewById(R.id.stream_image_view);
            TextView streamName = (TextView) convertView.findViewById(R.id.stream_name);
            Button streamButton = (Button) convertView.findViewById(R.id.stream_button);

            // Toggle Add_Button
            if (mEvent != null) {
                streamButton.setVisibility(View.VISIBLE);
                streamButton.setBackgroundResource(R.drawable.ic_add_venue);
            } else {
                streamButton.setVisibility(View.GONE);
            }

            streamName.setText(mStreams.get(position).getName());

            streamButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Stream stream = mStreams.get(position);
                    assignStreamToEvent(stream);

                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The stream is dressed as a CannonballUserData (sid as uuid, name as first
                    // name, image as photo) for the profile screen, with MY_STREAM set to true.
                    CannonballUserData user = new CannonballUserData();
                    user.setUuid(mStreams.get(position).getSid());
                    user.setFirstName(mStreams.get(position).getName());
                    user.setPhoto(mStreams.get(position).getImage());


                    Intent i = new Intent(getActivity(), ProfileUserActivity.class);

                    i.putExtra("EXTRA_USER", user);
                    i.putExtra("MY_STREAM", true);
                    i.putExtra("IS_ACTIVITY", true);

                    startActivity(i);
                }
            });


            String photoUrl = mStreams.get(position).getImage();
            //check if user has no photo
            if (photoUrl.equals("https://s3.amazonaws.com/example-bucket/default_avatar.png") || photoUrl.isEmpty()) {
                photoUrl = "drawable://" + DateUtil.getRandomAvatar();
            }

            // The tag records the URL this row last asked for. The bitmap is set only when the
            // finished load's URI is the same object as that tag, and failed or cancelled loads
            // leave the image unchanged.
            streamImage.setTag(photoUrl);
            ImageLoader.getInstance().loadImage(photoUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (streamImage.getTag() == imageUri) {

                        streamImage.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });


            return convertView;

        }



    }

    private class StreamsReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {

            // Code 2 carries the stream list under EXTRA_RESULT, and code 1 carries an error code
            // under EXTRA_ERROR_CODE. Any other code is ignored and leaves the dialog showing.
            switch (resultCode) {
                case 2:


                    ArrayList<Stream> streams = (ArrayList<Stream>) resultData
                            .getSerializable("EXTRA_RESULT");

                    mStreams = streams;

                    // A new adapter is built for each result, because mStreams now points to a
                    // different list.
                    mAdapter = new StreamsAdapter(getActivity(), mStreams);
                    mListView.setAdapter(mAdapter);

                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }


                    break;
                case 1:
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), "Problem getting stream", Toast.LENGTH_LONG).show();
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getActivity());
                    break;

            }

        }
    }

    /**
     * Static, so it holds no implicit fragment reference; the fragment is reachable only through
     * the StreamsReceiver set in attach and cleared in detach.
     */
    private static class State {
        public DetachableResultReceiver streamsReceiver;


        public State() {

            // The Handler is tied to the looper of the thread that builds the State, which is the
            // main thread when it is created from onStart, so results are handled there.
            Handler handler = new Handler();
            streamsReceiver = new DetachableResultReceiver(handler);

        }

        public void attach(MyStreamsFragment fragment) {
            streamsReceiver.setReceiver(fragment.new StreamsReceiver());
        }

        public void detach() {
            streamsReceiver.clearReceiver();
        }
    }



}

/*
 * Hosts one MyStreamsFragment in the activity's content area, reusing the instance the fragment
 * manager already holds under its tag.
 */
package com.ixvefen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixvefen.fragment.MyStreamsFragment;

public class MyStreamsActivity extends FragmentActivity {

	Fragment streamsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_streams_activity);

		FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag first matters after recreation: the fragment manager
        // restores fragments it had added, so adding one unconditionally would stack a second
        // copy.
        streamsFragment = (Fragment) fm.findFragmentByTag("streamsFragmentTag");
        if (streamsFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            streamsFragment = new MyStreamsFragment();
            // android.R.id.content is the activity's root content container, so the fragment is
            // placed there rather than in a view from the layout set above.
            ft.add(android.R.id.content, streamsFragment, "streamsFragmentTag");
            ft.commit();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
}

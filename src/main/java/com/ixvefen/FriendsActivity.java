/*
 * Hosts the friends list screen with a back button in its action bar; the two static starters pick
 * the mode through the EXTRA_ACTION extra, one for the user's own list and one for another user's
 * friends.
 */
package com.ixvefen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvefen.analytic.AnalyticFragmentActivity;
import com.ixvefen.data.FriendsData;
import com.ixvefen.widget.NewPlanActionBar;

public class FriendsActivity extends AnalyticFragmentActivity {

    private NewPlanActionBar actionBar;
    private String title;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings back an instance already in the task and removes activities
     * above it, instead of stacking a new one.
     */
    public static void startMyFriendsActivity(Context context) {
        context.startActivity(new Intent(context, FriendsActivity.class)
                .putExtra("EXTRA_ACTION", "VIEW_MY_FRIEND_LIST")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public static void startFriendFriendsActivity(Context context, String uuid, String username,
            FriendsData friendsData) {
        context.startActivity(new Intent(context, FriendsActivity.class)
                .putExtra("EXTRA_ACTION", "VIEW_FRIEND_FRIENDS_LIST")
                .putExtra("EXTRA_FRIEND_UUID", uuid)
                .putExtra("EXTRA_USERNAME", username)
                .putExtra("friends_data", friendsData));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
        actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
        // title holds text given to setTitle before this point; without it, the default string is
        // used.
        if (title == null) {
            title = getString(R.string.cannonball_followings_action_bar_title);
        }
        actionBar.setTitle(title);
        actionBar.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with an empty intent to a caller that started this screen for
                // a result.
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                FriendsActivity.this.finish();
            }
        });
    }

    /**
     * Stores the text only and does not call the superclass; the action bar reads the field once,
     * in onCreate.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title.toString();
    }
}

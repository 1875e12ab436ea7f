/*
 * Shows a requests screen under a title bar whose left button finishes with RESULT_OK. Callers
 * start it through startRequestsActivity, which passes the requests data as an extra.
 */
package com.ixvefen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvefen.analytic.AnalyticFragmentActivity;
import com.ixvefen.data.FriendsData;
import com.ixvefen.widget.NewPlanActionBar;

public class RequestsActivity extends AnalyticFragmentActivity {


    private NewPlanActionBar actionBar;
    private String title;

    public static void startRequestsActivity(Context context, FriendsData requests) {
        // CLEAR_TOP brings an existing instance to the front, closing activities above it instead
        // of stacking a second copy.
        context.startActivity(new Intent(context, RequestsActivity.class)
                .putExtra("EXTRA_ACTION", "VIEW_REQUESTS_LIST")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("requests_data", requests));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_requests);
        actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
        actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
        // A title set before this point is kept; otherwise the default following title is used.
        if (title == null) {
            title = getString(R.string.cannonball_followings_action_bar_title);
        }
        actionBar.setTitle(title);

        actionBar.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // The text is only stored, not pushed to the action bar, so a call after onCreate does not
        // change the shown title; a null argument throws.
        this.title = title.toString();
    }
}

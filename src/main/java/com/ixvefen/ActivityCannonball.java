/*
 * Tab screen with two top tabs, each hosting a whole activity through an intent: "Activity" shows
 * NotificationsActivity and "Notifications" shows NotificationsCannonballActivity. Tab dividers
 * are replaced by an empty drawable, and each tab's indicator is a custom view built by
 * setIndicator.
 */
package com.ixvefen;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

public class ActivityCannonball extends TabActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cannonball);

        final TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);


        mTabHost.getTabWidget().setDividerDrawable(R.drawable.empty_divider);

        mTabHost.addTab(setIndicator(this, mTabHost.newTabSpec("tab_1"), 12, "Activity").setContent(
                        new Intent(this, NotificationsActivity.class)
        ));
        mTabHost.addTab(setIndicator(this, mTabHost.newTabSpec("tab_2"), 12, "Notifications").setContent(
                        new Intent(this, NotificationsCannonballActivity.class)
        ));


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates top_tab_view without a parent, writes the title into its text view and makes that
     * view the tab's indicator.
     */
    private TabHost.TabSpec setIndicator(Context ctx, TabHost.TabSpec spec, int resid, String string) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.top_tab_view, null);
        TextView title = (TextView) v.findViewById(R.id.tab_item_text);
        title.setText(string);
        return spec.setIndicator(v);
    }
}

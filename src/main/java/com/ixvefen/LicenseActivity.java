/*
 * Shows the license layout under the app's custom action bar, which is set to a single left button
 * whose click finishes the activity.
 */
package com.ixvefen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ixvefen.widget.NewPlanActionBar;

public class LicenseActivity extends Activity{

  private NewPlanActionBar actionBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_license);
    initViews();
    setListeners();
  }

  private void initViews() {
    actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
    actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
    actionBar.setTitle( getString(R.string.license_activity_title) );
  }

  private void setListeners() {
    // The left button acts as back navigation, closing this screen.
    actionBar.setLeftButtonListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

  }
}

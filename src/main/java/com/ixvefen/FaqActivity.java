package com.ixvefen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ixvefen.widget.NewPlanActionBar;

/**
 * Shows the FAQ text under the shared action bar; its left button only closes the screen.
 */
public class FaqActivity extends Activity {

  private NewPlanActionBar actionBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_faq);

    actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
    actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
    actionBar.setTitle("FAQ");
    actionBar.setLeftButtonListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }
}

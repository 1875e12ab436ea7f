/*
 * Lists the device's calendars and lets the user choose which ones sync. On a fresh start an
 * AsyncTask queries the calendar content provider for ids and names, marks each with its saved
 * sync state from Settings, and fills dataList; while it runs, the progress bar is shown in place
 * of the list. When the activity is recreated with a saved list, that list is restored from the
 * Bundle instead. Leaving through the left action-bar button writes dataList back to Settings
 * before finishing.
 */
package com.ixvefen;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvefen.adapter.LinkedCalendarsAdapter;
import com.ixvefen.data.CalendarMetaData;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.Settings;
import com.ixvefen.widget.NewPlanActionBar;

import java.util.ArrayList;

public class LinkedCalendarsActivity extends Activity {

  private static final String EXTRA_CALENDARS_LIST = "EXTRA_CALENDARS_LIST";

  private NewPlanActionBar actionBar;
  private ListView listView;
  private ProgressBar progressBar;
  private LinkedCalendarsAdapter adapter;
  private ArrayList<CalendarMetaData> dataList;
  /**
   * Set only when restoreState starts a load; onSaveInstanceState and onDestroy check it.
   */
  private LoadCalendarsMetaAsyncTask loadTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_linked_calendar);
    // Views must exist before restoreState, because starting the task runs onPreExecute, which
    // calls progress on them. dataList must exist before setData hands it to the adapter.
    initViews();
    restoreState(savedInstanceState);
    setData();
    initListeners();
  }

  private void setData() {
    // The adapter shares this dataList instance, so updateData must refill that same list rather
    // than replace it.
    adapter = new LinkedCalendarsAdapter(this, dataList, FontUtil.getRobotoRegular(this));
    listView.setAdapter(adapter);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The list is saved only when no load ran or the load has finished; during a load nothing is
    // saved, and the recreated activity starts a new query.
    if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
      outState.putSerializable(EXTRA_CALENDARS_LIST, dataList);
    }
  }

  @Override
  protected void onDestroy() {
    if (loadTask != null) {
      // cancel(false) lets a running query finish but keeps onPostExecute from running, so a
      // destroyed activity is not updated.
      loadTask.cancel(false);
    }
    super.onDestroy();
  }

  private void initListeners() {
    actionBar.setLeftButtonListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Settings settings = new Settings(LinkedCalendarsActivity.this);
        // dataList, with its current sync flags, is written to Settings before the screen closes.
        settings.upadteSyncedCalendars(dataList);
        finish();
      }
    });
  }

  private void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState == null || !savedInstanceState.containsKey(EXTRA_CALENDARS_LIST)) {
      LoadCalendarsMetaAsyncTask asyncTask = new LoadCalendarsMetaAsyncTask(this);
      loadTask = asyncTask;
      dataList = new ArrayList<CalendarMetaData>();
      if (Build.VERSION.SDK_INT >= 11) {
        // since API 11 we have the new method for executing asynctask (in parallel to other currently executing asynctask)
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
        asyncTask.execute();
      }
    } else {
      // A restored list is used as is, and no query runs.
      dataList = (ArrayList<CalendarMetaData>) savedInstanceState.get(EXTRA_CALENDARS_LIST);
    }
  }

  private void initViews() {
    actionBar = (NewPlanActionBar) findViewById(R.id.linked_calendar_action_bar);
    progressBar = (ProgressBar) findViewById(R.id.linked_calendar_progress_bar);
    TextView label = (TextView) findViewById(R.id.linked_calendar_label);
    label.setTypeface(FontUtil.getRobotoRegular(this));
    listView = (ListView) findViewById(R.id.linked_calendar_list_view);

    actionBar.setTitle(getString(R.string.linked_calendar_title));
    actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
  }

  /**
   * A non-static inner class that also keeps its activity in a field; every call back into the
   * activity goes through that field.
   */
  private class LoadCalendarsMetaAsyncTask extends AsyncTask<Void, Void, ArrayList<CalendarMetaData>> {

    private LinkedCalendarsActivity activity;

    public LoadCalendarsMetaAsyncTask(LinkedCalendarsActivity activity) {
      this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      activity.progress(true);
    }

    @Override
    protected ArrayList<CalendarMetaData> doInBackground(Void... params) {
      // Requests only the _id and name columns of every calendar row, with no selection or sort
      // order.
      Uri calendarsUri = Uri.parse("content://com.android.calendar/calendars");
      String[] projection = new String[] { "_id", "name" };
      Cursor cursor = activity.getContentResolver().query(calendarsUri, projection, null, null, null);

      Settings settings = new Settings(activity);
      ArrayList<CalendarMetaData> result = new ArrayList<CalendarMetaData>();
      // A null cursor yields an empty list.
      if (cursor != null) {
        while (cursor.moveToNext()) {
          result.add(getMeta(activity, settings, cursor));
        }
        cursor.close();
      }

      return result;
    }

    private CalendarMetaData getMeta(Context context, Settings settings, Cursor cursor) {
      int id = cursor.getInt(cursor.getColumnIndex("_id"));
      String originalName = cursor.getString(cursor.getColumnIndex("name"));
      String name;
      if (originalName == null) {
        // A calendar with a null name gets a localized placeholder name.
        name = context.getString(R.string.calendar_without_name);
      } else {
        name = originalName;
      }
      // The last flag is true only for a calendar whose name is exactly "Friends' Birthdays",
      // compared after any placeholder substitution.
      return new CalendarMetaData(id, name, settings.isCalendarSynced(id), "Friends' Birthdays".equals(name));
    }

    @Override
    protected void onPostExecute(ArrayList<CalendarMetaData> result) {
      // Runs on the UI thread; the list is filled before the progress bar gives way to it.
      activity.updateData(result);
      activity.progress(false);
    }

  }

  /**
   * Clears and refills in place so that the adapter's reference to dataList stays valid.
   */
  public void updateData(ArrayList<CalendarMetaData> data) {
    dataList.clear();
    dataList.addAll(data);
    adapter.notifyDataSetChanged();
  }

  public void progress(boolean visibility) {
    // The bar and the list are mutually exclusive: true shows only the bar, false only the list.
    progressBar.setVisibility(visibility ? View.VISIBLE : View.GONE);
    listView.setVisibility(!visibility ? View.VISIBLE : View.GONE);
  }

}

/*
 * Lets the user edit the start, end, all-day flag and repeat settings of an EventData passed in
 * through EXTRA_EVENT. onCreate loads the event, seeds a State holder with start and end
 * Calendars, and then binds the views. Date and time pickers, the All Day switch and the repeat
 * dialogs each write into State and call setData to refresh the labels. Confirming copies State
 * into the event, converted to seconds, and returns it as an RESULT_OK extra. State survives
 * recreation through onSaveInstanceState, and the saved values override the ones read from the
 * event.
 */
package com.ixvefen;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixvefen.analytic.AnalyticActivity;
import com.ixvefen.data.EventData;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.util.FontUtil;
import com.ixvefen.widget.NewPlanActionBar;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class NewPlanWhenActivity extends AnalyticActivity {

  @SuppressWarnings("unused")
  public static final String TAG = NewPlanWhenActivity.class.getSimpleName();
  /**
   * The same key carries the event into the activity and carries the edited event back in the
   * result intent.
   */
  public static final String EXTRA_EVENT = "EXTRA_EVENT";

  /**
   * Bundle keys used by onSaveInstanceState and read back in onCreate.
   */
  private static final String STATE_EVENT = "STATE_EVENT";
  private static final String STATE_START_DATE = "STATE_START_DATE";
  private static final String STATE_END_DATE = "STATE_END_DATE";
  private static final String STATE_REPEAT_OPTION = "STATE_REPEAT_OPTION";
  private static final String STATE_END_REPEAT_DATE = "STATE_END_REPEAT_DATE";
  private static final int EVENT_TIME = 1;
  /**
   * This is one hour in seconds (3600). It is used when the picked end would fall before the start.
   */
  private static final int EVENT_TIME_IN_SECONDS = 1 * 3600;
  /**
   * Request code for the repeat-end screen; onActivityResult only reacts to this code.
   */
  private static final int REPEAT_DATE_CODE = 1;

  /**
   * Holds every edited value. The pickers change it in place, and nothing reaches the event until
   * the right action-bar button is pressed.
   */
  private State state;

  private NewPlanActionBar actionBar;
  private Switch allDay;
  private TextView
      startLabel,
      startDateTextView,
      startTimeTextView,
      endLabel,
      endDateTextView,
      endTimeTextView,
      repeatLabelTextView,
      repeatEndLabelTextView,
      repeatRightLabelTextView,
      repeatEndRightLabelTextView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    state = new State();

    setContentView(R.layout.activity_new_plan_when);

    if (savedInstanceState != null) {
      // The event is saved along with the picker edits, which are restored below. The event must
      // be non-null here or the next line throws.
      state.event = (EventData) savedInstanceState.getSerializable(STATE_EVENT);
    }
    else {
      Intent intent = getIntent();
      state.event = (EventData) intent.getSerializableExtra(EXTRA_EVENT);
    }

    // A stored value of 0 keeps State's default: now for the start, and now plus one hour for the
    // end. The stored value is seconds. The L suffix makes the product by 1000 a long, so a value
    // near the int limit cannot overflow.
    if (state.event.getStartDate() != 0) {
      state.startDate.setTimeInMillis(state.event.getStartDate() * 1000L);
    }
    if (state.event.getEndDate() != 0) {
      state.endDate.setTimeInMillis(state.event.getEndDate() * 1000L);
    }
    // This runs after the event-derived values so that unconfirmed picker edits win over what the
    // event still holds.
    if (savedInstanceState != null) {
      state.startDate = (Calendar) savedInstanceState.getSerializable(STATE_START_DATE);
      state.endDate = (Calendar) savedInstanceState.getSerializable(STATE_END_DATE);
      state.repeatOption = savedInstanceState.getInt(STATE_REPEAT_OPTION);
      state.endRepeatDate = (Calendar) savedInstanceState.getSerializable(STATE_END_REPEAT_DATE);
    }

    // The order matters. initComponents must bind allDay before checkLastsAllDay uses it.
    // checkLastsAllDay runs before setListeners, so setting the switch here does not trigger the
    // listener that rewrites endDate.
    initComponents();
    checkLastsAllDay();
    setData();
    setListeners();
  }

  /**
   * Turns the switch on when the span is at least exactly 24 hours. For example, 10:00 to 10:00
   * the next day turns it on, and 10:00 to 09:59 the next day turns it off. Once listeners are
   * set, a change of state fires the All Day listener, which rewrites endDate.
   */
  private void checkLastsAllDay() {
    if ((state.endDate.getTimeInMillis() - state.startDate
        .getTimeInMillis()) >= (24 * DateUtils.HOUR_IN_MILLIS)) {
      allDay.setChecked(true);
    }
    else {
      allDay.setChecked(false);
    }
  }

  private void initComponents() {
    actionBar = (NewPlanActionBar) findViewById(R.id.new_plan_when_activity_actionbar);
    actionBar.setType(NewPlanActionBar.ActionBarTypes.TWO_BUTTONS_LAYOUT);
    actionBar.setTitle(getString(R.string.new_plan_when_title));

    allDay = (Switch) findViewById(R.id.when_all_days_switch);

    allDay.setTextOn(getString(R.string.settings_on));
    allDay.setTextOff(getString(R.string.settings_off));

    startLabel = (TextView) findViewById(R.id.when_start_label);
    startDateTextView = (TextView) findViewById(R.id.when_start_date);
    startTimeTextView = (TextView) findViewById(R.id.when_start_time);

    endLabel = (TextView) findViewById(R.id.when_end_label);
    endDateTextView = (TextView) findViewById(R.id.when_end_date);
    endTimeTextView = (TextView) findViewById(R.id.when_end_time);

    repeatLabelTextView = (TextView) findViewById(R.id.when_repeat_label);
    repeatEndLabelTextView = (TextView) findViewById(R.id.when_repeat_end_label);
    repeatRightLabelTextView = (TextView) findViewById(R.id.when_repeat_right_label);
    repeatEndRightLabelTextView = (TextView) findViewById(R.id.when_repeat_end_right_label);

    Typeface regular = FontUtil.getRobotoRegular(this);

    startDateTextView.setTypeface(regular);
    startTimeTextView.setTypeface(regular);
    endDateTextView.setTypeface(regular);
    endTimeTextView.setTypeface(regular);
    startLabel.setTypeface(regular);
    endLabel.setTypeface(regular);
    repeatLabelTextView.setTypeface(regular);
    repeatEndLabelTextView.setTypeface(regular);
    repeatRightLabelTextView.setTypeface(regular);
    repeatEndRightLabelTextView.setTypeface(regular);

    TextView checkBoxDescription = (TextView) findViewById(R.id.when_checbox_description);
    checkBoxDescription.setTypeface(regular);

    // Default label for the repeat end until onActivityResult replaces it.
    repeatEndRightLabelTextView.setText("Never");
  }

  private void setListeners() {
    actionBar.setLeftButtonListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // Finishes without calling setResult, so the caller gets no event back and its copy is
        // unchanged.
        finish();
      }
    });

    actionBar.setRightButtonListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The start is written first because the end check just below compares against the stored
        // start.
        state.event.setStartDate(DateFormatUtil.dateToInt(state.startDate.getTime()));

        // By some reason, user setup a end date before start date.
        if (DateFormatUtil.dateToInt(state.endDate.getTime()) < state.event.getStartDate()) {
          // Set one hour more than start
          state.event.setEndDate(state.event.getStartDate() + EVENT_TIME_IN_SECONDS);
        }
        else {
          state.event.setEndDate(DateFormatUtil.dateToInt(state.endDate.getTime()));
        }
        // The repeat index is always written. The end repeat date is only written when the index
        // is not 0. A null endRepeatDate, which onActivityResult sets when the repeat-end screen
        // returns text, is stored as 0. Otherwise the Calendar's millis are divided by 1000 to get
        // seconds.
        state.event.setRepeatOption(state.repeatOption);
        if (state.repeatOption != 0) {
          state.event.setEndRepeatDate(state.endRepeatDate == null ? 0 : state.endRepeatDate.getTimeInMillis() / 1000);
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_EVENT, state.event);
        setResult(RESULT_OK, intent);
        finish();
      }
    });

    startDateTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The upper bound is the same month and day ten years from today.
        Calendar currentDate = Calendar.getInstance();
        int maxYear = currentDate.get(Calendar.YEAR) + 10;
        int maxMonth = currentDate.get(Calendar.MONTH);
        int maxDay = currentDate.get(Calendar.DAY_OF_MONTH);

        Calendar maxDate = Calendar.getInstance();
        maxDate.set(maxYear, maxMonth, maxDay);

        DatePickerDialog mDialog;

        int SDK_INT = Build.VERSION.SDK_INT;
        // The SDK 14 and later path sets picker bounds. The other path uses customDatePicker,
        // which sets no minimum or maximum.
        if (SDK_INT >= 14) {
          mDialog = new DatePickerDialog(NewPlanWhenActivity.this, onStartDateSetListener,
              state.startDate.get(Calendar.YEAR),
              state.startDate.get(Calendar.MONTH),
              state.startDate.get(Calendar.DAY_OF_MONTH));
          // If start is later than now, the minimum is the start of today. Otherwise it is the
          // start of start's own day. dayStart strips the time, so the minimum never falls later
          // in the day than the date the picker shows.
          if (state.startDate.compareTo(currentDate) == 1) {
            mDialog.getDatePicker().setMinDate(dayStart(currentDate));
          }
          else {
            mDialog.getDatePicker().setMinDate(dayStart(state.startDate));
          }

          mDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
          mDialog.show();
        }
        else {
          mDialog = customDatePicker(onStartDateSetListener,
              state.startDate.get(Calendar.YEAR),
              state.startDate.get(Calendar.MONTH),
              state.startDate.get(Calendar.DAY_OF_MONTH));
          mDialog.show();
        }
      }
    });

    endDateTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Calendar currentDate = Calendar.getInstance();
        int maxYear = currentDate.get(Calendar.YEAR) + 10;
        // Unlike the start picker, the end picker's upper bound is 31 December of the year ten
        // years ahead (month 11 is December, since Calendar months start at 0).
        int maxMonth = 11;
        int maxDay = 31;

        Calendar maxDate = Calendar.getInstance();
        maxDate.set(maxYear, maxMonth, maxDay);

        DatePickerDialog mDialog;

        int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT >= 14) {
          mDialog = new DatePickerDialog(NewPlanWhenActivity.this, onEndDateSetListener,
              state.endDate.get(Calendar.YEAR),
              state.endDate.get(Calendar.MONTH),
              state.endDate.get(Calendar.DAY_OF_MONTH));

          mDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

          // The minimum is based on start, not end. Dates before start can still be reached when
          // start is later than now; onEndDateSetListener rejects those.
          if (state.startDate.compareTo(currentDate) == 1) {
            mDialog.getDatePicker().setMinDate(dayStart(currentDate));
          }
          else {
            mDialog.getDatePicker().setMinDate(dayStart(state.startDate));
          }

          mDialog.show();
        }
        else {
          // This path opens the dialog at start's date rather than end's.
          mDialog = customDatePicker(onEndDateSetListener,
              state.startDate.get(Calendar.YEAR),
              state.startDate.get(Calendar.MONTH),
              state.startDate.get(Calendar.DAY_OF_MONTH));
          mDialog.show();
        }
      }
    });

    startTimeTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The final false selects a 12-hour clock, which matches the hh:mm a labels from setData.
        TimePickerDialog mDialog = new TimePickerDialog(NewPlanWhenActivity.this,
            onStartTimeSetListener, state.startDate.get(Calendar.HOUR_OF_DAY),
            state.startDate.get(Calendar.MINUTE), false);
        mDialog.show();
      }
    });

    endTimeTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        TimePickerDialog mDialog = new TimePickerDialog(NewPlanWhenActivity.this,
            onEndTimeSetListener, state.endDate.get(Calendar.HOUR_OF_DAY),
            state.endDate.get(Calendar.MINUTE), false);
        mDialog.show();
      }
    });

    repeatRightLabelTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // The same array backs both the dialog and this lookup, so the index `which` maps to the
        // label shown.
        final String[] items = getResources().getStringArray(R.array.repeat_event_items);

        AlertDialog.Builder builder = new AlertDialog.Builder(NewPlanWhenActivity.this);
        builder.setItems(R.array.repeat_event_items, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
            String option = items[which];
            repeatRightLabelTextView.setText(option);
            // The list index is stored as the repeat option. The confirm handler writes the end
            // repeat date only when this is not 0.
            state.repeatOption = which;
          }
        });
        builder.show();
      }
    });

    repeatEndRightLabelTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(NewPlanWhenActivity.this, NewPlanWhenRepeatEndActivity.class);
        // The chosen end comes back through onActivityResult under REPEAT_DATE_CODE.
        startActivityForResult(intent, REPEAT_DATE_CODE);
      }
    });

    allDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When the switch turns on, end becomes start's date plus one day at start's hour and
        // minute. The lenient Calendar rolls day 31 plus 1 into the next month. This can shorten a
        // longer span: start Monday 10:00 with end Wednesday 10:00 becomes Tuesday 10:00.
        if (isChecked) {
          state.endDate.set(Calendar.MONTH, state.startDate.get(Calendar.MONTH));
          state.endDate.set(Calendar.YEAR, state.startDate.get(Calendar.YEAR));
          state.endDate.set(Calendar.DAY_OF_MONTH, state.startDate.get(Calendar.DAY_OF_MONTH) + 1);
          state.endDate.set(Calendar.HOUR_OF_DAY, state.startDate.get(Calendar.HOUR_OF_DAY));
          state.endDate.set(Calendar.MINUTE, state.startDate.get(Calendar.MINUTE));
        }
        else {
          // End two hours after start
          state.endDate.setTimeInMillis(state.startDate.getTimeInMillis() + 2
              * DateUtils.HOUR_IN_MILLIS);
        }
        // The labels are refreshed here because the listener changes endDate while the switch is
        // toggled, including from checkLastsAllDay and setAllDay.
        setData();
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A non-OK result, such as backing out, leaves both the label and endRepeatDate unchanged.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case REPEAT_DATE_CODE:
          Calendar resultDate =
              (Calendar) data.getSerializableExtra("REPEAT_DATE_SERIAL");
          String dateText =
              data.getStringExtra("REPEAT_DATE_STRING");

          // Non-empty text replaces the date. endRepeatDate becomes null, and the confirm handler
          // stores 0 for it.
          if (dateText.length() > 0) {
            repeatEndRightLabelTextView.setText(dateText);
            state.endRepeatDate = null;
          }
          else {
            // Calendar months start at 0, so 1 is added. Month 0, day 5 shows as year-1-5 with no
            // zero padding.
            repeatEndRightLabelTextView.setText(String.format("%d-%d-%d", resultDate.get(Calendar
                    .YEAR),
                resultDate.get(Calendar.MONTH) + 1, resultDate.get(Calendar.DAY_OF_MONTH)));
            state.endRepeatDate = resultDate;
          }
          break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Builds a plain dialog for platforms below SDK 14. The reflective lookup only flips the
   * accessibility of a field named mDatePicker, and any exception is swallowed so the dialog is
   * still returned.
   */
  private DatePickerDialog customDatePicker(DatePickerDialog.OnDateSetListener listener, int year,
                                            int month, int day) {
    DatePickerDialog dpd = new DatePickerDialog(this, listener, year, month, day);
    try {
      Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
      for (Field datePickerDialogField : datePickerDialogFields) {
        if (datePickerDialogField.getName().equals("mDatePicker")) {
          datePickerDialogField.setAccessible(true);
        }
      }
    } catch (Exception ex) {
    }

    return dpd;
  }

  private void setData() {
    // Locale.US keeps digits and AM/PM fixed whatever the device locale. hh is the 1-12 hour, so
    // 12:30 shows as 12:30 PM.
    SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy", Locale.US);
    SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a", Locale.US);

    // Both labels for each end are formatted from the same Calendar, so a change to either date or
    // time shows in both.
    startDateTextView.setText(dateFormatter.format(state.startDate.getTime()));
    startTimeTextView.setText(timeFormatter.format(state.startDate.getTime()));

    endDateTextView.setText(dateFormatter.format(state.endDate.getTime()));
    endTimeTextView.setText(timeFormatter.format(state.endDate.getTime()));
  }

  private DatePickerDialog.OnDateSetListener onStartDateSetListener = new
      DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
          // When user change start date and its result of change it below current date
          // then can't save date
          Calendar previousDate = (Calendar) state.startDate.clone();
          // Only the date changes; the hour and minute are kept. The comparison with now includes
          // that time, so picking today after the start time has passed is rejected.
          state.startDate.set(year, monthOfYear, dayOfMonth);
          if (lessThanCurrentDate()) {
            state.startDate.setTimeInMillis(previousDate.getTimeInMillis());
            Toast.makeText(NewPlanWhenActivity.this, R.string.date_below_current,
                Toast.LENGTH_LONG).show();
          }
          else {
            // Make end date equal to start date, unless All Day is checked.
            if (!getAllDay()) {
              state.endDate.set(year, monthOfYear, dayOfMonth);
            }
            checkLastsAllDay();
            setData();
          }
        }
      };

  private DatePickerDialog.OnDateSetListener onEndDateSetListener = new DatePickerDialog
      .OnDateSetListener() {

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      // When set a end date before start date, dont do anything
      if ((year >= state.startDate.get(Calendar.YEAR))) {
        // Same year and same month, now lets compare days
        if (year == state.startDate.get(Calendar.YEAR)
            && monthOfYear == state.startDate.get(Calendar.MONTH)) {
          // Can't compare a days less than start date.
          if (dayOfMonth >= state.startDate.get(Calendar.DAY_OF_MONTH)) {
            state.endDate.set(year, monthOfYear, dayOfMonth);
            checkLastsAllDay();
            setData();
          }
        } // Year or month is greater
        else {
          // Reaching here means the year is not below start's year and the month differs when the
          // year is the same. A later year is accepted for any month. The same year needs a later
          // month.
          if (year > state.startDate.get(Calendar.YEAR)
              || monthOfYear > state.startDate.get(Calendar.MONTH)) {
            state.endDate.set(year, monthOfYear, dayOfMonth);
            checkLastsAllDay();
            setData();
          }
        }
      }
    }
  };

  private TimePickerDialog.OnTimeSetListener onStartTimeSetListener =
      new TimePickerDialog.OnTimeSetListener() {

        @Override public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
          Calendar previousDate = (Calendar) state.startDate.clone();
          state.startDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
          state.startDate.set(Calendar.MINUTE, minute);
          // Setting the view clickable again here has no effect on the restore logic below.
          startTimeTextView.setClickable(true);
          // A start time earlier than now is undone in full from the clone and a toast is shown.
          if (lessThanCurrentDate()) {
            state.startDate.setTimeInMillis(previousDate.getTimeInMillis());
            Toast.makeText(NewPlanWhenActivity.this, R.string.date_below_current,
                Toast.LENGTH_LONG).show();
          } else {
            // If the new start passes the end, end takes the same hour and minute on its own date.
            // On the same day this makes them equal: start 11:00 with end 10:00 gives end 11:00.
            if (state.startDate.getTimeInMillis() > state.endDate.getTimeInMillis()) {
              state.endDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
              state.endDate.set(Calendar.MINUTE, minute);
            }

            checkLastsAllDay();
            setData();
          }
        }
      };

  private TimePickerDialog.OnTimeSetListener onEndTimeSetListener =
      new TimePickerDialog.OnTimeSetListener() {

        @Override public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
          endTimeTextView.setClickable(true);
          // When end is on the same day as start, the hour and minute are compared with start. An
          // earlier time snaps end to start's time. For example, with start 14:30, picking 14:10
          // gives an end of 14:30.
          boolean sameDay = state.endDate.get(Calendar.YEAR) == state.startDate.get(Calendar.YEAR)
              && state.endDate.get(Calendar.DAY_OF_YEAR) == state.startDate.get(Calendar.DAY_OF_YEAR);
          if (sameDay && hourOfDay < state.startDate.get(Calendar.HOUR_OF_DAY)) {
            endTimeAsStartTime();
          }
          else if (sameDay && hourOfDay == state.startDate.get(Calendar.HOUR_OF_DAY)
              && minute < state.startDate.get(Calendar.MINUTE)) {
            endTimeAsStartTime();
          }
          else {
            state.endDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            state.endDate.set(Calendar.MINUTE, minute);

            // Dropping the span under one day turns the switch off when it was on. The switch
            // listener then resets end to start plus two hours. For example, start 10:00 with end
            // 10:00 the next day, then picking end 09:00, gives 12:00 on the start day.
            if ((state.endDate.getTimeInMillis() - state.startDate.getTimeInMillis()) <
                DateUtils.DAY_IN_MILLIS) {
              setAllDay(false);
            }
          }
          // Runs on every branch, so a snapped end or a long span also updates the switch.
          checkLastsAllDay();
          setData();
        }
      };

  @Override
  public void onPause() {
    super.onPause();
    // Keeps the soft keyboard hidden when the window regains focus.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Picker edits not yet written to the event on confirm are saved alongside it.
    outState.putSerializable(STATE_EVENT, state.event);
    // Calendar is Serializable, so the full date, time and time zone of each Calendar round-trip
    // through the Bundle.
    outState.putSerializable(STATE_START_DATE, state.startDate);
    outState.putSerializable(STATE_END_DATE, state.endDate);
    outState.putInt(STATE_REPEAT_OPTION, state.repeatOption);
    outState.putSerializable(STATE_END_REPEAT_DATE, state.endRepeatDate);
    super.onSaveInstanceState(outState);
  }

  /**
   * Compares to the millisecond against the current time, so a start even slightly in the past
   * counts as earlier than now.
   */
  private boolean lessThanCurrentDate() {
    Calendar currentDate = Calendar.getInstance();
    Calendar startDate = state.startDate;
    return startDate.before(currentDate);
  }

  /** A DatePicker throws when its minimum falls later in the day it shows, so minimums are whole days. */
  private static long dayStart(Calendar day) {
    // Midnight of the given day in the default time zone.
    return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
  }

  /**
   * Copies only the hour and minute; end keeps its own date.
   */
  private void endTimeAsStartTime() {
    state.endDate.set(Calendar.HOUR_OF_DAY, state.startDate.get(Calendar.HOUR_OF_DAY));
    state.endDate.set(Calendar.MINUTE, state.startDate.get(Calendar.MINUTE));
  }

  private boolean getAllDay() {
    return allDay.isChecked();
  }

  /* Sets the All Day switch */
  private void setAllDay(boolean isOn) {
    allDay.setChecked(isOn);
  }

  /**
   * The mutable values edited on this screen. Start and end are full Calendars, and are converted
   * to seconds only on confirm.
   */
  private class State {
    public EventData event;
    public Calendar startDate;
    public Calendar endDate;
    public int repeatOption;
    public Calendar endRepeatDate;

    public State() {
      startDate = Calendar.getInstance();
      endDate = Calendar.getInstance();
      // The default end is one hour after the default start, so a new screen opens with a one-hour
      // span and the switch off.
      endDate.add(Calendar.HOUR_OF_DAY, 1);
      repeatOption = 0;
      // Defaults to now. If a repeat option is picked without visiting the repeat-end screen,
      // confirming stores the current time in seconds as the repeat end.
      endRepeatDate = Calendar.getInstance();
    }
  }
}

/*
 * Lets the user choose when a repeating plan stops, either never or on a date picked in a
 * DatePicker, and returns that choice to the calling activity. Two rows, each with a checkbox, act
 * as a pair of exclusive options. Clicking a row, clicking its checkbox or changing the picker
 * date updates both checkboxes, the selected string and selectedDate together. The right
 * action-bar button sends these two values back as RESULT_OK extras, and the left button closes
 * with no result. onCreate must create calendar and selectedDate before initViews, because the
 * picker's listener and the row listeners read them.
 */
package com.ixvefen;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvefen.analytic.AnalyticActivity;
import com.ixvefen.util.FontUtil;
import com.ixvefen.widget.NewPlanActionBar;

import java.util.Calendar;

public class NewPlanWhenRepeatEndActivity extends AnalyticActivity {
	/**
	 * Holds "Never" while the never option is chosen and an empty string once a date is chosen; it
	 * is returned as REPEAT_DATE_STRING.
	 */
	private String selected;
	/**
	 * Returned as REPEAT_DATE_SERIAL. It starts as the moment of creation and only year, month and
	 * day are ever overwritten, so the time of day from creation is kept.
	 */
	private Calendar selectedDate;
	private NewPlanActionBar actionBar;
	
	private RelativeLayout repeatNeverLayout;
	private RelativeLayout repeatDateLayout;
	private TextView repeatNeverLabel;
	private TextView repeatDateLabel;
	private CheckBox repeatNeverCheckbox;
	private CheckBox repeatDateCheckbox;
	private DatePicker repeatTimePicker;
	
	/**
	 * The date at creation, used as the picker's start and as the value the date option resets to.
	 */
	private Calendar calendar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_when_repeat_end);
		calendar = Calendar.getInstance();
		selectedDate = Calendar.getInstance();
		
		initViews();
		initListeners();
	}

	private void initViews() {
		actionBar = (NewPlanActionBar) findViewById(R.id.when_repeat_activity_actionbar);
		actionBar.setType(NewPlanActionBar.ActionBarTypes.TWO_BUTTONS_LAYOUT);
		actionBar.setTitle("Repeat");
		
		repeatNeverLayout = (RelativeLayout) findViewById(R.id.repeat_never_layout);
		repeatDateLayout = (RelativeLayout) findViewById(R.id.repeat_date_layout);
		repeatNeverLabel = (TextView) findViewById(R.id.repeat_never_label);
		repeatDateLabel = (TextView) findViewById(R.id.repeat_date_label);
		repeatNeverCheckbox = (CheckBox) findViewById(R.id.repeat_never_checkbox);
		repeatDateCheckbox = (CheckBox) findViewById(R.id.repeat_date_checkbox);
		repeatTimePicker = (DatePicker) findViewById(R.id.repeat_date_timepicker);
		// Both Calendar and DatePicker count months from zero, so month values pass between them
		// unchanged.
		repeatTimePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				selected = String.format("%d-%d-%d", year, monthOfYear, dayOfMonth);
				// Any date change also switches the choice to the date option, so moving the
				// picker alone is enough to pick a date.
				selectedDate.set(year, monthOfYear, dayOfMonth);
				selected = "";
				repeatNeverCheckbox.setChecked(false);
				repeatDateCheckbox.setChecked(true);
			}
		});
		
		Typeface robotoRegularTypeface = FontUtil.getRobotoRegular(this);
		repeatNeverLabel.setTypeface(robotoRegularTypeface);
		repeatDateLabel.setTypeface(robotoRegularTypeface);
		
		// The never option is the default until the user picks otherwise.
		repeatNeverCheckbox.setChecked(true);
		selected = "Never";
	}

	private void initListeners() {
		actionBar.setLeftButtonListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						NewPlanWhenRepeatEndActivity.this.finish();
					}
				});
		
		actionBar.setRightButtonListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent data = new Intent();
						data.putExtra("REPEAT_DATE_STRING", selected);
						// Sent even when never is chosen, so the caller needs the string extra to
						// know which option applies.
						data.putExtra("REPEAT_DATE_SERIAL", selectedDate);
						setResult(RESULT_OK, data);
						NewPlanWhenRepeatEndActivity.this.finish();
					}
				});
		
		repeatNeverLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				repeatNeverCheckbox.setChecked(true);
				repeatDateCheckbox.setChecked(false);
				selected = "Never";
			}
		});
		
		repeatDateLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				repeatNeverCheckbox.setChecked(false);
				repeatDateCheckbox.setChecked(true);
				// Choosing the date row resets the picker and selectedDate to the creation date,
				// which discards any earlier picker change.
				repeatTimePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				selectedDate.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				selected = "";
			}
		});
		
		repeatNeverCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				repeatNeverCheckbox.setChecked(true);
				repeatDateCheckbox.setChecked(false);
				selected = "Never";
			}
		});
		
		repeatDateCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				repeatNeverCheckbox.setChecked(false);
				repeatDateCheckbox.setChecked(true);
				repeatTimePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				selected = String.format("%d-%d-%d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				selectedDate.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				selected = "";
			}
		});
	}
}

/*
 * Picks the activity text for an event being planned, either from a list of earlier entries or as
 * new typed text. WhatActivityState loads that list from Settings as JSON under "past_activity"
 * when it is created. Typed text is added to the list, and toSaveResult writes the whole list back
 * before it returns the event with RESULT_OK. The event and the list both survive recreation
 * through the saved-state bundle.
 */
package com.ixvefen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvefen.adapter.CategoriesAdapter;
import com.ixvefen.analytic.AnalyticActivity;
import com.ixvefen.data.EventData;
import com.ixvefen.util.JSONcoder;
import com.ixvefen.util.Settings;
import com.ixvefen.widget.NewPlanActionBar;

import java.util.ArrayList;

public class NewPlanWhatActivity extends AnalyticActivity {

	public static final String EXTRA_EVENT = "EXTRA_EVENT";

	private static final String STATE_EVENT = "STATE_EVENT";
	private static final String STATE_CATEGORY_LIST = "STATE_CATEGORY_LIST";

	private Settings settings;

	private NewPlanActionBar actionBar;
	private EditText editText;
	private ListView listView;

	private WhatActivityState state;

	private CategoriesAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_plan_what);
		initView();
		initListener();

		// settings must be assigned before WhatActivityState is constructed, because its
		// constructor reads from it.
		settings = ((App) getApplication()).getSettings();

		// The constructor always loads the stored list; when restoring, the list from the bundle
		// then replaces it on the next lines.
		state = new WhatActivityState();

		if (savedInstanceState != null) {
			state.event = (EventData) savedInstanceState.getSerializable(STATE_EVENT);
			state.categoryList = (ArrayList<String>) savedInstanceState.getSerializable(STATE_CATEGORY_LIST);
		} else {
			Intent data = getIntent();
			state.event = (EventData) data.getSerializableExtra(EXTRA_EVENT);
		}

		// Built after any restore, so the adapter receives the restored state.categoryList, not
		// the list loaded from Settings.
		adapter = new CategoriesAdapter(this, state.categoryList);
		if (adapter != null && listView != null) {
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_EVENT, state.event);
		outState.putSerializable(STATE_CATEGORY_LIST, state.categoryList);
	}

	/**
	 * An inner (non-static) class, so its constructor can reach the activity's settings field.
	 */
	private class WhatActivityState {
		public EventData event;

		public ArrayList<String> categoryList = new ArrayList<String>();

		public WhatActivityState() {
			String jsonCategories = settings.getJsonCategories("past_activity", "");
			categoryList.addAll(JSONcoder.jsonDecoder(jsonCategories));
		}

	}

	private void initView() {
		editText = (EditText) findViewById(R.id.new_plan_whatactivity_edittext);
		actionBar = (NewPlanActionBar) findViewById(R.id.new_plan_whatactivity_actionbar);
		listView = (ListView) findViewById(R.id.new_plan_whatactivity_listview);
		actionBar.setTitle(getString(R.string.new_plan_what_title));
		actionBar.setType(NewPlanActionBar.ActionBarTypes.TWO_BUTTONS_LAYOUT);

	}

	private void initListener() {

		actionBar.setLeftButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Finishes without setResult, so the caller gets RESULT_CANCELED, and the list is
				// not saved.
				finish();

			}
		});

		actionBar.setRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text must contain at least one non-space character, so "  " is ignored. The
				// untrimmed text is what gets stored, and it is not checked against existing
				// entries, so retyping an entry adds it a second time.
				if (editText.length() != 0 && editText.getText().toString().trim().length() > 0) {
					state.categoryList.add(editText.getText().toString());
					state.event.setActivity(editText.getText().toString());
					toSaveResult();
				}

			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes state.categoryList directly.
				state.event.setActivity(state.categoryList.get(position));
				toSaveResult();

			}
		});

	}

	private void toSaveResult() {
		// Writes back the whole list, including any entry just typed, so later visits list it; a
		// choice from the list rewrites the list unchanged.
		settings.putJsonCategories("past_activity", JSONcoder.jsonCoder(state.categoryList));

		Intent data = new Intent();
		data.putExtra(EXTRA_EVENT, state.event);
		setResult(RESULT_OK, data);
		finish();
	}
}

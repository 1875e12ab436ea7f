package com.ixvefen;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvefen.util.DateUtil;
import com.ixvefen.util.FontUtil;

import java.util.Calendar;

/**
 * Builds one row of seven day items, starting from the date given to create. Tapping an item
 * records that item's date.
 */
public class DaysPageFragment extends Fragment {
	public static final String ARG_PAGE = "page";
	public static final String ARG_SELECTED_TODAY = "selectedDay";

	private Calendar mToday;
	private int mPageNumber;
	private Calendar mFirstDayCalendar;
	private Calendar mSelectedToday;

	private static Context mContext;
	private static Typeface mTypeface;
	private static Point mScreenSize;

	public static DaysPageFragment create(int pageNumber, Calendar today, Context context) {
		DaysPageFragment fragment = new DaysPageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putSerializable(ARG_SELECTED_TODAY, today);
		fragment.setArguments(args);

		// Each page keeps its own start date. The screen size and typeface fields are static and
		// are filled again in onCreate when they are missing.
		fragment.mToday = today;

		mContext = context;
		mScreenSize = App.getScreenSize(mContext);
		mTypeface = FontUtil.getRobotoLight(mContext);

		return fragment;
	}

	public DaysPageFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPageNumber = getArguments().getInt(ARG_PAGE);
		mSelectedToday = (Calendar) getArguments().getSerializable(ARG_SELECTED_TODAY);
		mToday = (Calendar) getArguments().getSerializable(ARG_SELECTED_TODAY);
		if (mScreenSize == null) {
			mScreenSize = App.getScreenSize(getActivity());
		}
		if (mTypeface == null) {
			mTypeface = FontUtil.getRobotoLight(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The division is done in ints before the float conversion. For example, 1080 / 7 gives
		// 154, so 2 px of a 1080 px screen stay unused.
		final float itemWidth = mScreenSize.x / 7;

		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);

		// One item per day of the week, starting from today
		for (int i = 0; i < 7; i++) {
			// Each build starts over from a clone of mToday. Advancing the clone at the end of the
			// loop never moves this page's mToday.
			if (i == 0)
				mFirstDayCalendar = (Calendar) mToday.clone();

			final View view = inflater.inflate(R.layout.day_view_item, null);
			final View daySelected = view.findViewById(R.id.day_selected);
			final TextView dayTextView = (TextView) view.findViewById(R.id.day_item);
			final TextView dayNumberTextView = (TextView) view.findViewById(R.id.day_number_item);

			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives a 0..6 index. Only the
			// first letter of the name is shown.
			dayTextView.setText(DateUtil.getDayName(mFirstDayCalendar.get(Calendar.DAY_OF_WEEK) - 1).substring(0, 1));
			dayTextView.setTypeface(mTypeface);
			dayNumberTextView.setText("" + mFirstDayCalendar.get(Calendar.DAY_OF_MONTH));
			dayNumberTextView.setTypeface(mTypeface);

			// The year and day of year are compared, so only the item with the same date is marked.
			if (mSelectedToday.get(Calendar.YEAR) == mFirstDayCalendar.get(Calendar.YEAR)
					&& mSelectedToday.get(Calendar.DAY_OF_YEAR) == mFirstDayCalendar.get(Calendar.DAY_OF_YEAR)) {
				daySelected.setVisibility(View.VISIBLE);
			} else {
				daySelected.setVisibility(View.INVISIBLE);
			}

			rootView.addView(view);
			ViewGroup.LayoutParams paramsView = view.getLayoutParams();
			paramsView.width = (int) itemWidth;
			view.setLayoutParams(paramsView);
			// This copy is made because mFirstDayCalendar keeps advancing. Without it, every
			// listener would share the final date.
			final Calendar selectedDay = Calendar.getInstance();
			selectedDay.setTime(mFirstDayCalendar.getTime());
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mSelectedToday = selectedDay;
				}
			});
			// Calendar.add carries the day into the next month or year, so a row can span a month
			// boundary.
			mFirstDayCalendar.add(Calendar.DAY_OF_WEEK, 1);
		}

		return rootView;
	}

	public int getPageNumber() {
		return 7;
	}
}

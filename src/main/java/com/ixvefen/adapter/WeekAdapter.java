/*
 * Shows a list of events as rows of up to three square tiles whose size is derived from the screen
 * width. getCount turns the event count into a row count, and getView takes that row's slice of
 * mEvents, clears the row container and adds one newly inflated tile per event. A tile whose event
 * starts on the selected day shows its time text; any other tile shows the disabled overlay.
 * changeToday replaces the selected day and redraws the rows. Tapping a tile opens
 * EventViewActivity for its event.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvefen.EventViewActivity;
import com.ixvefen.R;
import com.ixvefen.data.EventData;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.util.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeekAdapter extends ArrayAdapter<EventData> {

    private ArrayList<EventData> mEvents;
    private Calendar mSelectedDay;
    private Context mContext;
    private LayoutInflater mInflater;
    private DisplayMetrics mDisplayMetrics;
    private Typeface mTypefaceBold;
    /**
     * JSON objects that each map an event id to a local image path. It is read only in the
     * constructor, so the adapter does not see later writes to the stored list.
     */
    private JSONArray calendarImages;

    public WeekAdapter(Context context, ArrayList<EventData> events, Calendar selectedDay) {
        super(context, R.layout.week_event_row, events);
        this.mEvents = events;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mSelectedDay = selectedDay;
        mDisplayMetrics = mContext.getResources().getDisplayMetrics();
        mTypefaceBold = FontUtil.getRobotoBold(mContext);
        // A missing "list" entry and one that fails to parse both give an empty array, and then
        // every calendar event falls back to its thumbnail URL.
        String value = mContext.getSharedPreferences("calendarPlans", Context.MODE_PRIVATE).getString(
                "list", null);
        if (value != null) {
            try {
                calendarImages = new JSONArray(value);
            } catch (JSONException e1) {
                calendarImages = new JSONArray();
            }
        } else
            calendarImages = new JSONArray();
    }

    @Override
    public int getCount() {
        // Rounded up, so the last row may be partly filled. For example, 7 events give 3 rows.
        return (mEvents.size() + 2) / 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayList<EventData> events = new ArrayList<>();
        int deviceWidth = mDisplayMetrics.widthPixels;
        // Both divisions are on ints, so Math.round has nothing to round. For a width of 1080:
        // side = 1050 / 3 = 350, and margin = (1080 - 1050) / 4 = 7.
        int side = Math.round((deviceWidth - 30) / 3);
        int margin = Math.round((deviceWidth - side * 3) / 4);
        int index = 0;
        for (int i = 0; i < 3 && position * 3 + i < mEvents.size(); i++) {
            // Row n uses events 3n, 3n+1 and 3n+2, as many of them as there are.
            int actualIndex = position * 3 + i;
            events.add(mEvents.get(actualIndex));
        }
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.week_event_row, parent, false);

        ImageView imageCalendarItem;
        TextView dayDescrCalendarItem;
        RelativeLayout frameLayout;
        RelativeLayout disableLayout;

        RelativeLayout week_event_row_layout = (RelativeLayout) convertView
                .findViewById(R.id.week_event_row_layout);
        ViewGroup.LayoutParams paramsContainer = week_event_row_layout.getLayoutParams();
        // With the 1080 example the row is 7 / 2 + 350 = 353 pixels high.
        paramsContainer.height = margin / 2 + side;
        week_event_row_layout.setLayoutParams(paramsContainer);
        // A recycled row still holds the tiles of the position it showed before, so they are
        // removed before this row's tiles are added.
        week_event_row_layout.removeAllViews();

        Calendar startCalendarOfEvent;

        for (int i = 0; i < events.size(); i++) {
            final EventData event = events.get(i);
            startCalendarOfEvent = Calendar.getInstance();
            // The start date is stored in seconds and Calendar expects milliseconds.
            startCalendarOfEvent.setTimeInMillis(event.getStartDate() * 1000l);

            // Tiles are inflated fresh on every call; only the row container is recycled.
            final View view = mInflater.inflate(R.layout.week_calendar_item, null);
            imageCalendarItem = (ImageView) view.findViewById(R.id.image_calendar_item);
            dayDescrCalendarItem = (TextView) view.findViewById(R.id.day_description_calendar_item);
            frameLayout = (RelativeLayout) view.findViewById(R.id.frame_calendar_item);
            disableLayout = (RelativeLayout) view.findViewById(R.id.disable_calendar_item);
            imageCalendarItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            dayDescrCalendarItem.setTypeface(mTypefaceBold);
            // When this isAboveOneDay result is true, or the event is a Facebook birthday or
            // all-day, the tile text is "All Day" rather than a start/end time pair.
            boolean isDaysEqual = DateFormatUtil.isAboveOneDay(event.getStartDate(),
                    event.getEndDate());
            String value = "";
            // Only the day-of-month fields are compared; month and year are not.
            if (mSelectedDay.get(Calendar.DAY_OF_MONTH) == startCalendarOfEvent
                    .get(Calendar.DAY_OF_MONTH)) {
                disableLayout.setVisibility(View.GONE);
                frameLayout.setVisibility(View.VISIBLE);

                if (!event.getFbBirthday()
                        && !event.getAllDay()
                        && !isDaysEqual) {
                    value = String.format(
                            "%s/%s",
                            DateFormatUtil.formatTime2(mContext, event.getStartDate()),
                            DateFormatUtil.formatTime2(mContext, event.getEndDate()));
                } else {
                    value = String.format("%s", "All Day");
                }

                dayDescrCalendarItem.setText(value);
            } else {
                // Disabled tiles get no text, which is safe because the tile was just inflated and
                // holds no earlier value.
                disableLayout.setVisibility(View.VISIBLE);
                frameLayout.setVisibility(View.GONE);
            }

            placeImageInImageView(imageCalendarItem, event);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startEventViewActivity(event);
                }
            });
            week_event_row_layout.addView(view);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = side;
            params.height = side;
            view.setLayoutParams(params);
            int leftMargin = 0;
            int topMargin = 0;

            // Columns are spaced by side plus margin. With side 350 and margin 7: i = 0 gives 7, i
            // = 1 gives 364, i = 2 gives 721.
            if (i % 3 != 0) {
                leftMargin = i % 3 * side + i % 3 * margin + margin;
            } else {
                leftMargin = margin;

            }
            // A row has at most three tiles, so i / 3 is always 0 here and every tile's top margin
            // becomes margin / 2 + margin, which is 10 in the 1080 example.
            if (i / 3 < 1) {
                topMargin = margin;
            } else {
                topMargin = i / 3 * side + i / 3 * margin + margin;
            }
            RelativeLayout.LayoutParams paramsView = (RelativeLayout.LayoutParams) view
                    .getLayoutParams();
            paramsView.leftMargin = leftMargin;
            paramsView.topMargin = margin / 2 + topMargin;
            view.setLayoutParams(params);
            if (++index > 2)
                index = 0;

        }

        return convertView;

    }

    /**
     * Only calendar events are looked up in calendarImages by their eid. If no stored path
     * matches, or the event is not a calendar event, its thumbnail URL is loaded.
     */
    private void placeImageInImageView(ImageView imageCalendarItem, EventData event) {

        if (event.isCalendarEvent()) {
            boolean isFindImage = false;
            for (int i = 0; i < calendarImages.length(); i++) {
                try {
                    JSONObject obj = (JSONObject) calendarImages.get(i);
                    // The first object containing the event id wins, and the loop stops there.
                    if (obj.opt(event.getEid()) != null) {
                        String imagePath = (String) obj.opt(event.getEid());
                        ImageLoader.getInstance().displayImage("file:///" + imagePath,
                                imageCalendarItem);
                        isFindImage = true;
                        break;
                    }
                } catch (JSONException e1) {
                    // A bad element is logged and skipped, and the search goes on with the next
                    // one.
                    e1.printStackTrace();
                }
            }
            if (!isFindImage) {
                ImageLoader.getInstance().displayImage(event.getThumbImg(), imageCalendarItem);

            }
        } else {
            ImageLoader.getInstance().displayImage(event.getThumbImg(), imageCalendarItem);
        }

    }

    /**
     * Passes the event itself as "EXTRA_EVENT_DATA", together with its birthday flag and the view
     * action.
     */
    private void startEventViewActivity(EventData eventData) {
        Intent intent = new Intent(mContext, EventViewActivity.class);
        intent.putExtra(EventViewActivity.IS_FB_BIRTHDAY, eventData.getFbBirthday());
        intent.putExtra("EXTRA_EVENT_DATA", eventData);
        intent.putExtra("EXTRA_ACTION", EventViewActivity.ACTION_VIEW);
        mContext.startActivity(intent);
    }

    public void changeToday(Calendar today) {
        mSelectedDay = today;
        // This makes the list call getView again, so each tile's enabled or disabled state follows
        // the new day.
        notifyDataSetChanged();
    }

}

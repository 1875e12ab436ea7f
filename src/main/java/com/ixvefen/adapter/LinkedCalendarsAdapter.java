/*
 * Shows linked calendars as checkable rows and writes each toggle straight into the
 * CalendarMetaData object's synced flag, so the list itself holds the edits. The click listener is
 * attached once per inflated row and finds its calendar through the view tag, which every bind
 * resets to the current item.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.ixvefen.R;
import com.ixvefen.data.CalendarMetaData;

import java.util.ArrayList;

public class LinkedCalendarsAdapter extends ArrayAdapter<CalendarMetaData> {
    private LayoutInflater inflater;
    private Typeface typeface;

    public LinkedCalendarsAdapter(Context context, ArrayList<CalendarMetaData> calendarsList, Typeface typeface) {
        super(context, R.layout.linked_calendar_list_item, calendarsList);
        inflater = LayoutInflater.from(context);
        this.typeface = typeface;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Reuse or inflate view
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.linked_calendar_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            holder.checkedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
            		CheckedTextView checked = (CheckedTextView) v;
                CalendarMetaData calendar = (CalendarMetaData)checked.getTag();
                // Flips the shown state and stores the new value on the calendar, keeping view and
                // model equal: a checked row becomes unchecked and gets setSynced(false).
                boolean isChecked = !checked.isChecked();
                checked.setChecked(isChecked);
                calendar.setSynced(isChecked);
				}
			});
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CalendarMetaData calendar = getItem(position);

        holder.checkedTextView.setText(calendar.getName());
        holder.checkedTextView.setChecked(calendar.getSynced());
        // Must be done on every bind, since the shared listener reads the calendar from this tag;
        // a stale tag would toggle another row's calendar.
        holder.checkedTextView.setTag(calendar);

        return convertView;
    }


    private class ViewHolder {
        CheckedTextView checkedTextView;

        public ViewHolder(View view) {
            checkedTextView = (CheckedTextView) view.findViewById(R.id.linked_calendar_list_item_checked);
            checkedTextView.setTypeface(typeface);
        }
    }
}

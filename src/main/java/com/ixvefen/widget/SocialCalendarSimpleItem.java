/*
 * A calendar tile that shows a picture, a small source badge, an event name and a formatted date
 * over a blue background view, and can show a progress bar. setText formats a timestamp in
 * seconds, setImage loads a picture through AQuery at a width taken from the display, and both
 * setImage and setImageDefault end in setSource, which picks the badge from an EventSource value.
 * The branches in setSource only ever hide the name or make the blue background transparent, never
 * undo either, so those changes last for the rest of this view's life.
 */
package com.ixvefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixvefen.R;
import com.ixvefen.util.FontUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SocialCalendarSimpleItem extends RelativeLayout {

	/**
	 * Passing this to setText clears the date text instead of formatting it.
	 */
	public static final long EMPTY_DATE = -1;
	
	private ImageView picture;
	private ImageView sourcePicture;
	private TextView dateTextView;
	private TextView nameTextView;
	private ProgressBar progressBar;
	private View socialBlueBackground;

	public SocialCalendarSimpleItem(final Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.social_calendar_simple_item, this);

		initViews();

	}

	public SocialCalendarSimpleItem(Context context, AttributeSet attr) {
		super(context, attr);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.social_calendar_simple_item, this);

		initViews();

	}

	private void initViews() {
		picture = (ImageView) findViewById(R.id.social_calendar_background);
		sourcePicture = (ImageView) findViewById(R.id.social_calendar_source);
		dateTextView = (TextView) findViewById(R.id.social_calendar_date);
		nameTextView = (TextView) findViewById(R.id.social_calendar_title);
		progressBar = (ProgressBar) findViewById(R.id.social_progress_bar);
		socialBlueBackground = findViewById(R.id.social_blue_background);
		
		nameTextView.setTypeface(FontUtil.getRobotoBold(getContext()));
	}

	public void showProgressBar(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setText(String name, long timestamp) {

		nameTextView.setText(name);
		if (timestamp != EMPTY_DATE) {
			// The month name and time zone come from the device defaults; for example 86400
			// becomes the Date 86,400,000 ms after the epoch, one day later.
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
			// timestamp is in seconds
			String date = sdf.format(new Date(1000 * timestamp));
			dateTextView.setText(date);
		} else {
			dateTextView.setText("");
		}

	}

	/**
	 * With format -1 the width is the whole display; any other format uses displayWidth*weight/3,
	 * for example 1080*1.5/3 = 540. AQuery is asked to cache in memory and on disk at half that
	 * width, here 270.
	 */
	public void setImage(String path, AQuery aq, int format, float weight, int source) {

		int imageWidth;

		int displayWidth = getContext().getResources().getDisplayMetrics().widthPixels;

		// -1 means the image spans the whole display width
		if (format == -1) {
			imageWidth = displayWidth;
		} else {
			imageWidth = (int) ((displayWidth * weight) / 3);
		}

		((AQuery) aq.id(picture)).image(path, true, true, imageWidth / 2, 0, null, -1, 1f);

		setSource(sourcePicture, source, aq);
	}

	/**
	 * INVISIBLE keeps both image views' space, so the tile does not change size.
	 */
	public void setImageInvisible(AQuery aq) {

		((AQuery) aq.id(picture)).invisible();
		((AQuery) aq.id(sourcePicture)).invisible();

	}

	public void setImageDefault(AQuery aq, int imageId, int source) {

		((AQuery) aq.id(picture)).visible();
		((AQuery) aq.id(picture)).image(imageId);

		setSource(sourcePicture, source, aq);

	}

	
	/**
	 * A source value not listed leaves the badge exactly as it was.
	 */
	private void setSource(ImageView imageView, int source, AQuery aq) {
		switch (source) {
		case EventSource.CANNONBALL:
			
			((AQuery) aq.id(imageView)).invisible();
			break;
		case EventSource.GROUPON:
			
			((AQuery) aq.id(imageView)).visible();
			((AQuery) aq.id(imageView)).background(R.drawable.ic_g);
			socialBlueBackground.setBackgroundResource(android.R.color.transparent);
			break;
		case EventSource.CALENDAR:
			
			((AQuery) aq.id(imageView)).visible();
			((AQuery) aq.id(imageView)).background(R.drawable.g_cal);
			break;
		case EventSource.SOUND_KICK:
			
			((AQuery) aq.id(imageView)).visible();
			((AQuery) aq.id(imageView)).background(R.drawable.ic_sk);
			socialBlueBackground.setBackgroundResource(android.R.color.transparent);
			break;
		case EventSource.FB_BIRTHDAY:
			
			((AQuery) aq.id(imageView)).visible();
			nameTextView.setVisibility(View.GONE);
			((AQuery) aq.id(imageView)).background(R.drawable.ic_fb_ss);
			socialBlueBackground.setBackgroundResource(android.R.color.transparent);
			break;
		case EventSource.FILLER:
			((AQuery) aq.id(imageView)).invisible();
			socialBlueBackground.setBackgroundResource(android.R.color.transparent);
			break;
		default:
			break;

		}
	}

	public interface Style {
		public static final int TODAY = 1;
		public static final int FUTURE = 2;
		public static final int PAST = 3;
	}

	/**
	 * Values that setSource switches on; CANNONBALL and FILLER hide the badge.
	 */
	public interface EventSource {

		public static final int CANNONBALL = 0;
		public static final int GROUPON = 1;
		public static final int CALENDAR = 2;
		public static final int SOUND_KICK = 3;
		public static final int FB_BIRTHDAY = 4;
		public static final int FILLER = 5;

	}

}

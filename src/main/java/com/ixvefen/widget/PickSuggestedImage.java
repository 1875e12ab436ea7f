/*
 * A full-width panel that fetches suggested image URLs for an activity keyword and a location
 * keyword off the main thread and lays them out as a two-column grid of square thumbnails. The
 * view starts hidden, and searchForImages starts a GetImagesAsyncTask whose result is placed by
 * placeImagesInLayout, which then makes the panel visible. Tapping a thumbnail passes its URL to
 * the activity given through setParent and hides the panel again. The cancel button also hides it.
 */
package com.ixvefen.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvefen.CreateStreamsActivity;
import com.ixvefen.MainFragment;
import com.ixvefen.NewMainActivity;
import com.ixvefen.NewPlanMainActivity;
import com.ixvefen.R;
import com.ixvefen.task.apiv2.GetSuggestedImagesFromServerCommand;
import com.ixvefen.util.WindowSizeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PickSuggestedImage extends RelativeLayout {

	private Context mContext;
	private RelativeLayout imagesLayout;
	private Button cancelButton;
	
	private Activity activity;
	
	public PickSuggestedImage(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.activity_pick_suggested_image_fragment, this);

		final View mainLayout = findViewById(R.id.suggested_relative_layout);
		mainLayout.getLayoutParams().width = WindowSizeUtil.getDislayWidth(context);
		
		imagesLayout = (RelativeLayout) findViewById(R.id.suggested_images_layout);
		cancelButton = (Button) findViewById(R.id.suggested_cancel_button);
		
		initListeners();
		
		setVisibility(View.GONE);

	}
	
	public void setParent(Activity activity) {
		this.activity = activity;
	}
	
	public void initListeners() {
		
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setVisibility(View.GONE);
			}
			
		});
		
	}
	
	/**
	 * On API 11 and above the task goes on the thread pool executor so it runs in parallel with
	 * other AsyncTasks; the order of the array, activity then location, is the order
	 * doInBackground reads the keywords in.
	 */
	public void searchForImages(String activity, String location) {
		
		if (Build.VERSION.SDK_INT >= 11) {
			new GetImagesAsyncTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {activity, location});
		} else {
			new GetImagesAsyncTask(mContext).execute(new String[] {activity, location});
		}
	}
	
	/**
	 * With a content width of 1020 px, imageWidth is (1020-80)/2 = 470 and pad is (1020-940)/3 =
	 * 26, so the first row sits at x 26 and 522, the second at y 522, and so on.
	 */
	private void placeImagesInLayout(final ArrayList<String> imagesUrl) {
		int width = WindowSizeUtil.getDislayWidth(mContext) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		final int imageWidth = (width - 80) / 2;
		int pad = (width - (imageWidth*2)) / 3;
		
		
		imagesLayout.removeAllViews();
				
		for (int i = 0; i < imagesUrl.size(); i++) {
			
			final int position = i;
			int xPosition = 0;
			int yPosition = 0;
			
			ImageView image = new ImageView(mContext);
			ImageLoader.getInstance().displayImage(imagesUrl.get(i), image);
			
			// The view is added before its layout params are read, because adding it supplies
			// default RelativeLayout params that can be cast and resized.
			imagesLayout.addView(image);
			
			if (i%2 == 0) {
				//Par izquierda
				xPosition = pad;
			} else {
				//Impar
				xPosition = (i%2)*imageWidth + (i%2)*pad + pad;
			}
			
			if (i/2 < 1) {
				yPosition = pad;
			} else {
				yPosition = (i/2)*imageWidth + (i/2)*pad + pad;
			}
			 
			RelativeLayout.LayoutParams params;
			params = (RelativeLayout.LayoutParams) image.getLayoutParams();
			params.width = imageWidth;
			params.height = imageWidth;
			params.leftMargin = xPosition;
			params.topMargin = yPosition;
			image.setLayoutParams(params);
			
			image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = imagesUrl.get(position);
					
					// Matching uses the exact class, so a subclass of these activities does
					// nothing; setParent must have been called before any image is clicked.
					if (activity.getClass().equals(NewPlanMainActivity.class)) {
						((NewPlanMainActivity)activity).storeImage(url);
					} else if (activity.getClass().equals(NewMainActivity.class)) {
						((MainFragment)((NewMainActivity)activity).getSupportFragmentManager().getFragments().get(0)).setPictureInList(2, url);
					} else if (activity.getClass().equals(CreateStreamsActivity.class)) {
						((CreateStreamsActivity)activity).storeImage(url);
					}					
					
					setVisibility(View.GONE);
					
				}
				
			});
			
		}
		setVisibility(View.VISIBLE);
	}
	
	/**
	 * A non-static inner task, so on completion it calls placeImagesInLayout on the view that
	 * started it.
	 */
	public class GetImagesAsyncTask extends AsyncTask<String, Void, Message> {
		
		private Context context;

		public GetImagesAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Message doInBackground(String... params) {
			String keywordActivity = params[0];
			String keywordLocation = params[1];
			
			Message msg = new Message();

			try {
				ArrayList<String> allImagesUrl = new ArrayList<String>();
				ArrayList<String> imagesActivityUrl = new ArrayList<String>();
				ArrayList<String> imagesLocationUrl = new ArrayList<String>();
				
				// The two keyword requests run one after the other, and activity results come
				// before location results in the combined list.
				imagesActivityUrl = new GetSuggestedImagesFromServerCommand(context, keywordActivity).execute(null);
				imagesLocationUrl = new GetSuggestedImagesFromServerCommand(context, keywordLocation).execute(null);
				
				allImagesUrl.addAll(imagesActivityUrl);
				allImagesUrl.addAll(imagesLocationUrl);
				
				msg.what = 0;
				msg.obj = allImagesUrl;

			} catch (Exception e) {
				// On any failure the code is 2, which onPostExecute ignores, so the panel keeps
				// its current state.
				msg.what = 2;
			}

			return msg;
		}

		@Override
		protected void onPostExecute(Message msg) {
			// After detach the context is null and the result is dropped.
			if (context != null) {
				switch (msg.what) {
				case 0:
					ArrayList<String> imagesUrl = (ArrayList<String>) msg.obj;
					placeImagesInLayout(imagesUrl);
					break;

				}
			}
		}

		public void attach(Context ctx) {
			this.context = ctx;
		}

		public void detach() {
			this.context = null;
		}
	}

}

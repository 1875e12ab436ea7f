/*
 * Shows one event's location on a Google map: onCreate sets up the action bar and gets the map
 * once, and each onStart reads the event from the intent, clears the map, titles the bar with the
 * place name and moves the camera there at zoom 14. A marker is added only when the asynchronous
 * load of the event's image ends; a failed load gives a default marker, while a completed load
 * builds a custom pin icon that frames the event image with a nine-patch background.
 */
package com.ixvefen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.View;

import com.ixvefen.analytic.AnalyticMapActivity;
import com.ixvefen.data.EventData;
import com.ixvefen.data.LocationData;
import com.ixvefen.util.StorageUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class EventLocationActivity extends AnalyticMapActivity {
    private EventData event;
    private NewPlanActionBar actionBar;

    private GoogleMap googleMap;
    /**
     * Extra pixels added to the icon's width and height around the event image, leaving room for
     * the nine-patch frame.
     */
    private static final int NINE_PATCH_WIDTH = 16;
    private static final int NINE_PATCH_HEIGHT = 22;

    /**
     * Where the event image is drawn inside the icon: with 16 extra width and a left offset of 8
     * the image is centered horizontally, while a top offset of 7 out of 22 leaves 15 pixels below
     * it.
     */
    private static final float CANVAS_OFFSET_TOP = 7.f;
    private static final float CANVAS_OFFSET_LEFT = 8.f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_location);
        initActionBar();
        initMapView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent().hasExtra("event")) {
            event = (EventData) getIntent().getExtras().getSerializable("event");
        }
        // Both the event and the map must exist or nothing is shown. Clearing first keeps markers
        // from piling up when onStart runs again.
        if (event != null && googleMap != null) {
            googleMap.clear();
            actionBar.setTitle(event.getLocation().getName());
            final LocationData location = event.getLocation();
            ImageLoader.getInstance().loadImage(event.getImg(), new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    MarkerOptions marker = new MarkerOptions().position(
                            new LatLng(location.getGeoPoint().latitude, location.getGeoPoint().longitude)).title(
                            location.getName());
                    googleMap.addMarker(marker);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap imageBitmap) {
                    MarkerOptions marker = new MarkerOptions().position(
                            new LatLng(location.getGeoPoint().latitude, location.getGeoPoint().longitude)).title(
                            location.getName());

                    Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.plan_pin_bg);
                    byte[] chunk = background.getNinePatchChunk();
                    NinePatchDrawable drawable = new NinePatchDrawable(background, chunk, new Rect(), null);
                    // A null bitmap falls back to the bundled default image so the icon can still
                    // be built.
                    if (imageBitmap == null) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
                    }
                    imageBitmap = StorageUtil.scaleBitmap(imageBitmap, getResources().getDimensionPixelSize(
                            R.dimen.map_fragment_event_marker_size), EventLocationActivity.this);

                    // Compressing to JPEG at quality 50 and decoding again gives a bitmap of the
                    // same size with lower quality and any transparency flattened.
                    ByteArrayOutputStream blob = new ByteArrayOutputStream();
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, blob);
                    Bitmap decoded = BitmapFactory.decodeStream(new ByteArrayInputStream(blob.toByteArray()));

                    // For example, a 100 by 100 decoded image gives a 116 by 122 icon with the
                    // image placed at (8, 7).
                    Bitmap markerIcon = Bitmap.createBitmap(decoded.getWidth() + NINE_PATCH_WIDTH, decoded.getHeight()
                            + NINE_PATCH_HEIGHT, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(markerIcon);
                    canvas.drawBitmap(decoded, CANVAS_OFFSET_LEFT, CANVAS_OFFSET_TOP, null);

                    // The nine-patch is stretched over the whole icon and drawn after the image,
                    // so it paints on top of it.
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);

                    marker.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));
                    googleMap.addMarker(marker);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

            // The camera moves right away, without waiting for the image load that adds the
            // marker.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getGeoPoint().latitude, location.getGeoPoint().longitude)).zoom(14)
                    .build();

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void initActionBar() {
        actionBar = (NewPlanActionBar) findViewById(R.id.event_location_action_bar);
        actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
        actionBar.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initMapView() {
        // The map is taken from the layout's MapFragment only while the field is still null, and
        // its zoom buttons are hidden.
        if (googleMap == null) {
            MapFragment mapFragment = (MapFragment) getFragmentManager()
                    .findFragmentById(R.id.event_location_map);
            googleMap = mapFragment.getMap();
            googleMap.getUiSettings().setZoomControlsEnabled(false);
        }
    }
}

/*
 * Hosts a Google Maps MapView, forwards fragment lifecycle calls to it, and lets the rest of the
 * app place markers, move the camera and listen to map events. onCreateView builds the view and
 * gets the GoogleMap, so each public method that touches the map must be called after it. Location
 * and venue markers are added at once with a shared pin icon. Event markers are added later, when
 * each event's image finishes loading and has been drawn into a framed icon. A single location
 * listener is registered on the map and forwards to whichever listener was set last.
 */
package com.ixvefen.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvefen.R;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FoursquareVenueData;
import com.ixvefen.data.LocationData;
import com.ixvefen.util.StorageUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class MapFragment extends Fragment implements OnFinishCallback {

    /**
     * Public zoom level for callers of moveCamera; nothing inside this class uses it.
     */
    public static final int LOCATION_ZOOM = 15;
    private static final String TAG = MapFragment.class.getSimpleName();
    /**
     * Where the thumbnail sits inside the event icon; with the extra size below, this leaves 8 px
     * left and right, 7 px above and 15 px below it.
     */
    private static final float CANVAS_OFFSET_LEFT = 8f;
    private static final float CANVAS_OFFSET_TOP = 7f;
    /**
     * Extra width and height added to the thumbnail to size the event icon.
     */
    private static final int NINE_PATCH_WIDTH = 16;
    private static final int NINE_PATCH_HEIGHT = 22;
    private MapView mapView;
    private GoogleMap map;
    /**
     * Caller's listener, swapped by setOnLocationChangeListener; while it is null, location
     * updates are dropped.
     */
    private GoogleMap.OnMyLocationChangeListener locationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.map_fragment, container, false);
        mapView = (MapView) view.findViewById(R.id.fragment_cannonball_map_view);
        // The MapView must get onCreate with the saved state before the map is read from it.
        mapView.onCreate(savedInstanceState);

        mapView.onResume();
        // The map is fetched once here and kept in the field that every public method uses.
        map = mapView.getMap();
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // Turns on the my-location layer, which feeds both the listener below and getMyLocation;
        // the built-in button is hidden.
        map.setMyLocationEnabled(true);

        // Initializes the Maps factories such as BitmapDescriptorFactory and CameraUpdateFactory,
        // which the marker and camera methods rely on.
        MapsInitializer.initialize(getActivity());

        // Registered only once; callers change their listener through the field instead, and null
        // locations are never forwarded.
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location loc) {
                if (loc == null) return;
                if (locationListener != null)
                    locationListener.onMyLocationChange(loc);
            }
        });

        return view;
    }

    // The MapView also gets the fragment's later lifecycle calls, so the location layer and map
    // resources stop while paused and are released with the view.
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    public void clearMap() {
        // Removes all markers added so far; an event image still loading adds its marker after
        // this.
        map.clear();
    }

    public GoogleMap getMap() {
        return map;
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener onMapClickListener) {
        map.setOnMapClickListener(onMapClickListener);
    }

    /**
     * Adds one pin per item without clearing first, so calling it twice shows each location twice;
     * an empty list adds nothing.
     */
    public void setLocationDataList(ArrayList<LocationData> data) {
        for (LocationData location : data) {
            map.addMarker(getLocationMarker(location));
        }
    }

    public void setFoursquareVenueDataList(ArrayList<FoursquareVenueData> data) {
        for (FoursquareVenueData location : data) {
            map.addMarker(getLocationMarker(location));
        }
    }

    public void setLocationData(LocationData location) {
        map.addMarker(getLocationMarker(location));
    }


    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        map.setOnCameraChangeListener(listener);
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        map.setOnMarkerClickListener(listener);
    }

    public void setOnLocationChangeListener(GoogleMap.OnMyLocationChangeListener listener) {
        locationListener = listener;
    }

    /**
     * Both overloads build the same pin: position, name as title, address as snippet.
     */
    private MarkerOptions getLocationMarker(LocationData location) {
        return new MarkerOptions()
                .position(location.getGeoPoint())
                .title(location.getName())
                .snippet(location.getAddress())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
    }

    private MarkerOptions getLocationMarker(FoursquareVenueData foursquareVenue) {
        return new MarkerOptions()
                .position(foursquareVenue.getGeoPoint())
                .title(foursquareVenue.getName())
                .snippet(foursquareVenue.getAddress())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
    }

    /**
     * Returns before any marker exists: each appears when its image load completes, so order may
     * differ from the list.
     */
    public void setEventDataList(ArrayList<EventData> data) {
        for (EventData plan : data) {
            makeEventMarker(plan);
        }
    }

    /**
     * Jumps without animation; moveCamera(point, LOCATION_ZOOM) centers point at zoom 15.
     */
    public void moveCamera(LatLng latLng, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }


    public void setEventData(EventData data) {
        makeEventMarker(data);
    }

    /**
     * Reads the my-location layer's last fix; null until a location is known.
     */
    public Location getMyLocation() {
        return map.getMyLocation();
    }


    /**
     * Create custom MarkerOptions for Event
     *
     * @param plan    EventData
     */
    private void makeEventMarker(final EventData plan) {
        // Only onLoadingComplete does work, so an event whose image fails or is cancelled gets no
        // marker.
        ImageLoader.getInstance().loadImage(plan.getImg(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // A load that completes after the fragment left its activity makes no marker.
                if (getActivity() == null) {
                    return;
                }
                Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.plan_pin_bg);
                byte[] chunk = bg.getNinePatchChunk();
                // The background is wrapped as a nine-patch with its chunk so it stretches to
                // whatever size the icon ends up.
                NinePatchDrawable ninePatchBG = new NinePatchDrawable(bg, chunk, new Rect(), null);

                Bitmap thumb;
                // A completed load with no bitmap falls back to the default image, so the event
                // still gets a marker.
                if (bitmap == null) {
                    thumb = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
                } else thumb = bitmap;

                // The thumbnail is scaled to the marker size.
                if (getActivity() != null)
                    thumb = StorageUtil.scaleBitmap(thumb, getResources().getDimensionPixelSize(R.dimen.map_fragment_event_marker_size), getActivity());

                // Example: a 60x60 thumbnail gives a 76x82 icon, with the thumbnail drawn at (8,
                // 7).
                Bitmap icon = Bitmap.createBitmap(thumb.getWidth() + NINE_PATCH_WIDTH, thumb.getHeight() + NINE_PATCH_HEIGHT, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(icon);
                canvas.drawBitmap(thumb, CANVAS_OFFSET_LEFT, CANVAS_OFFSET_TOP, null);
                // The frame is drawn after the thumbnail and stretched over the whole canvas, so
                // it paints on top of it.
                ninePatchBG.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                ninePatchBG.draw(canvas);

                // The title is the plan's own getActivity(), not the fragment's; the snippet is
                // the author's first name.
                String title = plan.getActivity();
                String author = plan.getAuthor().getFirstName();
                // The X coordinate becomes latitude and Y becomes longitude.
                LatLng position = new LatLng(plan.getLocation().getXCoord(), plan.getLocation().getYCoord());
                MarkerOptions markerOpt = new MarkerOptions()
                        .title(title)
                        .snippet(author)
                        .position(position)
                        .icon(BitmapDescriptorFactory.fromBitmap(icon));

                map.addMarker(markerOpt);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    @Override
    public void onFinish(MarkerOptions markerOpt) {
        // Lets any producer of a finished MarkerOptions add it to this map.
        map.addMarker(markerOpt);
    }

}

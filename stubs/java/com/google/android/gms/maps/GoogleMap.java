// Stand-in for the Google Maps Android API v2 (not the real library).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map with no tiles: it keeps the camera, map type, markers, circles and listeners. Camera
 * moves take effect at once and call the camera listener. Sizes come from the map view, or
 * 320x470 pixels before it is measured.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final int DEFAULT_WIDTH = 320;
	private static final int DEFAULT_HEIGHT = 470;
	private static final float MAX_ZOOM = 21;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	/** The map view, set by SupportMapFragment.onCreateView. */
	View view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMarkerDragListener onMarkerDragListener;
	private OnCameraChangeListener onCameraChangeListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap() {
	}

	public Projection getProjection() {
		return new Projection(camera, width(), height());
	}

	/**
	 * Null until setMyLocationEnabled(true); then the device's last known location, from GPS or
	 * else the network provider (null when neither has one).
	 */
	public Location getMyLocation() {
		if (!myLocationEnabled) {
			return null;
		}
		LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/**
	 * The same as moveCamera: there is no animation.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * Like the real map, the camera listener hears of the move later, on the main looper.
	 */
	public void moveCamera(CameraUpdate update) {
		camera = update.position != null ? update.position : fit(update.bounds, update.padding);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(camera);
				}
			}
		});
	}

	/**
	 * Centre of the bounds, at the highest zoom (up to 21) where they fit inside the view less the
	 * padding; tilt and bearing 0.
	 */
	private CameraPosition fit(LatLngBounds bounds, int padding) {
		double left = Projection.x(bounds.southwest.longitude, 256);
		double right = Projection.x(bounds.northeast.longitude, 256);
		double top = Projection.y(bounds.northeast.latitude, 256);
		double bottom = Projection.y(bounds.southwest.latitude, 256);
		double zoom = Math.min(log2((width() - 2 * padding) / (right - left)),
				log2((height() - 2 * padding) / (bottom - top)));
		LatLng centre = new LatLng(Projection.lat((top + bottom) / 2, 256), Projection.lng((left + right) / 2, 256));
		return new CameraPosition(centre, (float) Math.min(zoom, MAX_ZOOM), 0, 0);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	private int width() {
		return view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH;
	}

	private int height() {
		return view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(this, options);
		circles.add(circle);
		return circle;
	}

	/**
	 * Removes every marker and circle.
	 */
	public void clear() {
		markers.clear();
		circles.clear();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/**
	 * Stand-in only: the markers on the map (live list, drawn by the map view).
	 */
	public List<Marker> getMarkers() {
		return markers;
	}

	/**
	 * Stand-in only: the circles on the map (live list, drawn by the map view).
	 */
	public List<Circle> getCircles() {
		return circles;
	}

	/**
	 * Stand-in only: a tap on the marker; returns what the marker click listener returns (false
	 * without one).
	 */
	public boolean clickMarker(Marker marker) {
		return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
	}

	/**
	 * Stand-in only: a tap on the marker's info window.
	 */
	public void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}

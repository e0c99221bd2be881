// Stand-in for the Google Maps Android API v2 (not the real library).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-mercator projection of a flat map (tilt and bearing are ignored): at zoom z the world is
 * 256 * 2^z pixels wide and the camera target is at the centre of the view.
 */
public final class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public VisibleRegion getVisibleRegion() {
		LatLng nearLeft = fromScreen(0, height);
		LatLng nearRight = fromScreen(width, height);
		LatLng farLeft = fromScreen(0, 0);
		LatLng farRight = fromScreen(width, 0);
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
	}

	Point toScreenLocation(LatLng point) {
		double world = worldSize(camera.zoom);
		return new Point((int) Math.round(x(point.longitude, world) - x(camera.target.longitude, world) + width / 2.0),
				(int) Math.round(y(point.latitude, world) - y(camera.target.latitude, world) + height / 2.0));
	}

	private LatLng fromScreen(double screenX, double screenY) {
		double world = worldSize(camera.zoom);
		return new LatLng(lat(y(camera.target.latitude, world) + screenY - height / 2.0, world),
				lng(x(camera.target.longitude, world) + screenX - width / 2.0, world));
	}

	static double worldSize(double zoom) {
		return 256 * Math.pow(2, zoom);
	}

	static double x(double lng, double world) {
		return (lng + 180) / 360 * world;
	}

	static double y(double lat, double world) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
	}

	static double lng(double x, double world) {
		return x / world * 360 - 180;
	}

	static double lat(double y, double world) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
	}
}

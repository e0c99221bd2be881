// Stand-in for the Google Maps Android API v2 (not the real library).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A circle on a GoogleMap, made by GoogleMap.addCircle. The getters serve the map view.
 */
public final class Circle {
	private final GoogleMap map;
	private final CircleOptions options;

	public Circle(GoogleMap map, CircleOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.getCircles().remove(this);
	}

	public LatLng getCenter() {
		return options.center;
	}

	/**
	 * @return the radius in metres
	 */
	public double getRadius() {
		return options.radius;
	}

	public int getStrokeColor() {
		return options.strokeColor;
	}

	public float getStrokeWidth() {
		return options.strokeWidth;
	}

	public int getFillColor() {
		return options.fillColor;
	}
}

// Stand-in for the Google Maps Android API v2 (not the real library).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a GoogleMap, made by GoogleMap.addMarker. Equality is identity.
 */
public final class Marker {
	private final GoogleMap map;
	private final MarkerOptions options;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.getMarkers().remove(this);
	}

	public String getTitle() {
		return options.title;
	}

	public LatLng getPosition() {
		return options.position;
	}

	/**
	 * Stand-in only: the icon's bitmap (null when none), for the map view to draw.
	 */
	public Bitmap getIconBitmap() {
		return options.icon == null ? null : options.icon.bitmap;
	}
}

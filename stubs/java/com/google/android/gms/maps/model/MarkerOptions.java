// Stand-in for the Google Maps Android API v2 (not the real library).
package com.google.android.gms.maps.model;

/**
 * Chained setters store marker settings for Marker, which reads position, title and icon.
 */
public final class MarkerOptions {
	LatLng position;
	String title;
	String snippet;
	boolean draggable;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}

// Stand-in for the Google Maps Android API v2 (not the real library).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker icon; the stand-in keeps the bitmap itself.
 */
public final class BitmapDescriptor {
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}

// Stand-in for the Google Maps Android API v2 (not the real library).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds a GoogleMap from construction, so getMap() is never null; its view is a plain map view.
 */
public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.view = new PlainMapView(getActivity(), map);
		return map.view;
	}

	public final GoogleMap getMap() {
		return map;
	}

	/**
	 * No tiles: a light background (greener for satellite), the circles, and each marker's icon
	 * with its bottom centre on the marker's point.
	 */
	private static class PlainMapView extends View {
		/** Metres in one degree of latitude. */
		private static final double METRES_PER_DEGREE = 111195;
		private final GoogleMap map;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		PlainMapView(Context context, GoogleMap map) {
			super(context);
			this.map = map;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? 0xFFD5DEC6 : 0xFFF2EFE9);
			Projection projection = map.getProjection();
			for (Circle circle : map.getCircles()) {
				LatLng centre = circle.getCenter();
				Point point = projection.toScreenLocation(centre);
				Point edge = projection.toScreenLocation(new LatLng(centre.latitude + circle.getRadius()
						/ METRES_PER_DEGREE, centre.longitude));
				float radius = point.y - edge.y;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(circle.getFillColor());
				canvas.drawCircle(point.x, point.y, radius, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(circle.getStrokeWidth());
				paint.setColor(circle.getStrokeColor());
				canvas.drawCircle(point.x, point.y, radius, paint);
			}
			for (Marker marker : map.getMarkers()) {
				Bitmap icon = marker.getIconBitmap();
				if (icon != null) {
					Point point = projection.toScreenLocation(marker.getPosition());
					canvas.drawBitmap(icon, point.x - icon.getWidth() / 2, point.y - icon.getHeight(), null);
				}
			}
		}
	}
}

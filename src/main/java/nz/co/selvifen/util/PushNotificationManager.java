/*
 * Registers a listener in onCreate for each enabled provider except the passive one, sets its poll
 * callback on the shared PollManager in every onStartCommand, and unregisters in onDestroy. Each
 * fix goes two ways: into lastLocation, which is kept only by this service, and into the
 * preferences, which are shared with the poll code. A poll that finishes then looks at
 * DealManager, and a notification follows only when the last server reply held deals.
 */
package nz.co.selvifen.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import nz.co.selvifen.PollManager;
import nz.co.selvifen.SelviFenMapActivity;
import nz.co.selvifen.deal.DealManager;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.task.TaskCallback;
import nz.co.wicked.R;

/**
 * Runs while the map is stopped. It hands the distance moved between location fixes to
 * PollManager, and is PollManager's callback: a poll that brought deals posts a notification that
 * opens the map.
 */
public class PushNotificationManager extends Service {
	private static final String TAG = "PushNotificationManager";
	private static final String CHANNEL_ID = "deals";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Sixty thousand ms (one minute) and 100 m are the spacing between updates that is asked of
	 * each provider.
	 */
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 100;

	private LocationManager locationManager;
	/**
	 * The previous fix; it is null until the first fix after the service is created.
	 */
	private Location lastLocation;

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// The first fix reports 0 m because there is nothing to compare it with, and fixes 150
			// m apart report 150. Fixes from different providers all update this one field.
			float distance = lastLocation == null ? 0 : lastLocation.distanceTo(location);
			lastLocation = location;
			// The position is saved before the poll starts, and JSONFormatter.FormatToPost takes
			// latitude and longitude from these preferences.
			SelviFenPreferences.setLocation(getApplicationContext(), location.getLatitude(), location.getLongitude());
			LogSelviFen.d(TAG, "Moved " + distance + " m");
			PollManager.GetInstance(getApplicationContext()).startWithLocationChange(distance);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Runs after every poll, whether it succeeded or not; success itself is not checked.
	 */
	private TaskCallback pollCallback = new TaskCallback() {

		@Override
		public void taskComplete(boolean success) {
			if (DealManager.GetInstance().serverResponseContainedDeals()) {
				showDealNotification();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only providers that are enabled now are registered; one enabled later is not picked up,
		// because this runs once per service creation.
		for (String provider : locationManager.getProviders(true)) {
			// The passive provider repeats the other providers' fixes: a repeat (0 m) would cancel
			// the poll that the move before it started.
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				continue;
			}
			try {
				locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener);
			} catch (SecurityException e) {
				LogSelviFen.e(TAG, "No location permission for " + provider);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The map's onStart sets its own callback again.
		PollManager.GetInstance(getApplicationContext()).setCallback(pollCallback);
		// START_STICKY lets the system recreate a killed service; it may then pass a null intent,
		// which is not used here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this the location manager would keep calling the listener of a destroyed
		// service.
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable: the service is only started.
		return null;
	}

	private void showDealNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent open = new Intent(this, SelviFenMapActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time. Android 12
		// and later require a mutability flag such as FLAG_IMMUTABLE.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists does nothing, so calling this for every
			// notification is harmless.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Deals",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_dialog_map)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("There are deals near you")
				.setContentIntent(contentIntent)
				.setAutoCancel(true);

		// The fixed id makes a new deals notification replace the previous one instead of
		// stacking, and auto-cancel removes it once tapped.
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}

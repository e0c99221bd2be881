package nz.co.selvifen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.deal.DealManager;
import nz.co.selvifen.deal.VoucherDataBase;
import nz.co.selvifen.menu.Column;
import nz.co.selvifen.menu.MenuHandler;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.task.TaskCallback;
import nz.co.selvifen.util.AppWatcher;
import nz.co.selvifen.util.SettingsManager;
import nz.co.selvifen.util.SettingsParser;

import server.StandInServer;

/**
 * Helpers for the Robolectric tests: the app's singletons outlive one test in a run, so each test
 * starts by dropping them, and background work is waited for while the main looper runs.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Drops the singletons that hold a Context or a database handle of an earlier test. */
	public static void resetSingletons() throws Exception {
		for (Class<?> type : new Class<?>[] { DataManager.class, PollManager.class, DealManager.class, VoucherDataBase.class,
				SettingsManager.class, SelviFenPreferences.class, AppWatcher.class, MenuHandler.class, Column.class }) {
			for (Field field : type.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
					field.setAccessible(true);
					field.set(null, field.getType() == boolean.class ? Boolean.FALSE : field.getType().isPrimitive() ? field.get(null) : null);
				}
			}
		}
		Field category = SelviFenMapActivity.class.getDeclaredField("categorySearch");
		category.setAccessible(true);
		category.set(null, -1L);
	}

	/** Starts the server stand-in on the port of the app's poll URL setting. */
	public static StandInServer startServer() throws Exception {
		return StandInServer.start(new URL(SettingsParser.getAPIPath()).getPort());
	}

	/** Gives the device a GPS fix at this place. */
	public static void placeUser(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		shadowOf((LocationManager) SelviFenApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** The first view under view that shows this text, or null. */
	public static View find(View view, String text) {
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** One poll of the server, as PollManager starts it, waited for to its end. */
	public static void poll() throws Exception {
		final boolean[] done = { false };
		new Extractor(SelviFenApplication.getAppContext(), new TaskCallback() {
			public void taskComplete(boolean success) {
				done[0] = true;
			}
		}).execute();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		}, 30);
	}

	/** Runs the main looper, clock included, until the condition holds; fails after the timeout. */
	public static void idleUntil(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}

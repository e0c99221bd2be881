// Stand-in for the Flurry Analytics library (not the real one).
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Logs sessions and events to the log (tag "FlurryAgent"); nothing is sent.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	/** Name of the last event logged (for tests). */
	public static String lastEvent;

	private FlurryAgent() {
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		Log.i(TAG, "captureUncaughtExceptions " + capture);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "start session " + context.getClass().getSimpleName() + " key " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "end session " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		lastEvent = eventId;
		Log.i(TAG, "event " + eventId + " " + parameters);
	}
}

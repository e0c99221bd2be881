/*
 * Logs errors at error level through a lazily created shared instance.
 */
package nz.co.selvifen.util;

import android.util.Log;

/**
 * Reports errors to the log.
 */
public class ErrorReporter {

	private static final String TAG = "ErrorReporter";
	private static ErrorReporter instance;

	public static synchronized ErrorReporter GetInstance() {
		if (instance == null) {
			instance = new ErrorReporter();
		}
		return instance;
	}

	public void report(Throwable throwable, String tag) {
		// Logs under the caller's tag, with the stack trace.
		Log.e(tag, throwable.toString(), throwable);
	}

	public void report(String message) {
		Log.e(TAG, message);
	}
}

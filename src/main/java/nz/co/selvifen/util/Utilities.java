package nz.co.selvifen.util;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utilities {

	/**
	 * A random value from min (included) to max (excluded).
	 */
	public static long randLong(long min, long max) {
		return min + (long) (Math.random() * (max - min));
	}

	public void deleteFileIfFound(Context context, String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Unix time in seconds as "yyyy-MM-dd".
	 */
	public String convertUnixTimeStamp(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000));
	}
}

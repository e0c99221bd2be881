package nz.co.selvifen.util;

public class Time {

	/**
	 * Unix time in seconds.
	 */
	public static long getCurrentTime() {
		return System.currentTimeMillis() / 1000;
	}
}

package nz.co.selvifen.util;

public class APP_CONSTANTS {

	// Poll intervals in milliseconds.
	public static final int POLL_TIME = 300000;
	public static final int POLL_TIME_DEV = 60000;
	public static final int REPOLL_TIME = 30000;

	/**
	 * The custom category id from the settings; SelviFenMapActivity sets it at start.
	 */
	public static long CUSTOM_ID = 0;
}

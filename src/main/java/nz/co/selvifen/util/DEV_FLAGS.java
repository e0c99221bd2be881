package nz.co.selvifen.util;

public class DEV_FLAGS {

	// Set when the map opens a Profile.
	public static boolean APP_ACTIVITY_OPEN = false;
}

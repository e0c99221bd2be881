package nz.co.selvifen.util;

import nz.co.selvifen.SelviFenApplication;

/**
 * The server paths from the settings.
 */
public class SettingsParser {

	/**
	 * The URL the poll posts to.
	 */
	public static String getAPIPath() {
		return SettingsManager.GetInstance(SelviFenApplication.getAppContext()).getSettings().optString("api_path");
	}

	/**
	 * The base URL of the booking (availability) redirect.
	 */
	public static String getAvailabilityPath() {
		return SettingsManager.GetInstance(SelviFenApplication.getAppContext()).getSettings()
				.optString("availability_path");
	}
}

package nz.co.selvifen.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import nz.co.selvifen.SelviFenApplication;

/**
 * Everything the app persists between runs, in the SharedPreferences file "selvifen". Methods
 * without a Context use the application Context.
 */
public class SelviFenPreferences {

	private static final String PREFS_NAME = "selvifen";

	private static final String USER_ID = "user_id";
	private static final String UPDATE_ID = "update_id";
	private static final String LAST_CATEGORY_ID = "last_category_id";
	private static final String LAST_CATEGORY = "last_category";
	private static final String TERMS_VERSION = "terms_version_agreed";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String LAST_ACTIVE = "last_active_date";
	private static final String HAS_ADDED_INFORMATION = "has_added_information";
	private static final String OPEN_COUNT = "open_count";
	private static final String SENT_FROM_POPUP = "sent_from_popup";
	private static final String DEAL_POI_ID = "deal_poi_id";

	// Wellington, used until a location is stored.
	private static final double DEFAULT_LATITUDE = -41.2865;
	private static final double DEFAULT_LONGITUDE = 174.7762;

	private static SelviFenPreferences instance;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static SharedPreferences prefs() {
		return prefs(SelviFenApplication.getAppContext());
	}

	public static synchronized SelviFenPreferences getInstance() {
		if (instance == null) {
			instance = new SelviFenPreferences();
		}
		return instance;
	}

	/**
	 * "true" when the profile is opened from one of the two special (deal) categories.
	 */
	public void putSentFromPopUp(String sentFromPopUp) {
		prefs().edit().putString(SENT_FROM_POPUP, sentFromPopUp).commit();
	}

	public void setDealPoiID(String poiID) {
		prefs().edit().putString(DEAL_POI_ID, poiID).commit();
	}

	/**
	 * The last stored user location, or Wellington when none is stored yet. Never null.
	 */
	public static Location getLocation(Context context) {
		SharedPreferences p = prefs(context);
		Location location = new Location("selvifen");
		location.setLatitude(Double.parseDouble(p.getString(LATITUDE, String.valueOf(DEFAULT_LATITUDE))));
		location.setLongitude(Double.parseDouble(p.getString(LONGITUDE, String.valueOf(DEFAULT_LONGITUDE))));
		return location;
	}

	public static void setLocation(Context context, double latitude, double longitude) {
		prefs(context).edit().putString(LATITUDE, String.valueOf(latitude))
				.putString(LONGITUDE, String.valueOf(longitude)).commit();
	}

	public static int getTermsVersionNoAgreed() {
		return prefs().getInt(TERMS_VERSION, 0);
	}

	public static void setTermsVersionNoAgreed(int version) {
		prefs().edit().putInt(TERMS_VERSION, version).commit();
	}

	/**
	 * "0" until the server has given this install a user id.
	 */
	public static String getUserID(Context context) {
		return prefs(context).getString(USER_ID, "0");
	}

	public static void setUserID(Context context, String userID) {
		prefs(context).edit().putString(USER_ID, userID).commit();
	}

	public static long getUpdateID(Context context) {
		return prefs(context).getLong(UPDATE_ID, 0);
	}

	public static void setUpdateID(Context context, long updateID) {
		prefs(context).edit().putLong(UPDATE_ID, updateID).commit();
	}

	/**
	 * Records that the user has added information (categories, a comment) to a POI.
	 */
	public static void hasAddedInformation(Context context) {
		prefs(context).edit().putBoolean(HAS_ADDED_INFORMATION, true).commit();
	}

	/**
	 * The time AppWatcher recorded when the app last went to the background; 0 if never.
	 */
	public static long getLastActiveDateInMillisec(Context context) {
		return prefs(context).getLong(LAST_ACTIVE, 0);
	}

	public static void setLastActiveDateInMillisec(long time) {
		prefs().edit().putLong(LAST_ACTIVE, time).commit();
	}

	public static long getLastCategoryID(Context context) {
		return prefs(context).getLong(LAST_CATEGORY_ID, 0);
	}

	public static String getLastCategory(Context context) {
		return prefs(context).getString(LAST_CATEGORY, "Everything");
	}

	public static void saveLastCategoryID(Context context, long categoryID) {
		prefs(context).edit().putLong(LAST_CATEGORY_ID, categoryID).commit();
	}

	public static void saveLastCategory(Context context, String category) {
		prefs(context).edit().putString(LAST_CATEGORY, category).commit();
	}

	/**
	 * Counts one more opening and returns the new total.
	 */
	public static int countOpen() {
		int count = prefs().getInt(OPEN_COUNT, 0) + 1;
		prefs().edit().putInt(OPEN_COUNT, count).commit();
		return count;
	}
}

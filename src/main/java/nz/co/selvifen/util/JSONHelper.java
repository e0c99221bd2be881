package nz.co.selvifen.util;

import org.json.JSONObject;

public class JSONHelper {

	/**
	 * The int under key, or 0 when it is missing or not a number.
	 */
	public static int getIntSafe(JSONObject object, String key) {
		return object.optInt(key, 0);
	}
}

/*
 * Loads the settings JSON from assets once, on the first GetInstance call, and keeps it for the
 * life of the process. Most getters read a single key with opt methods, which give "" or 0 for a
 * missing key, while getColors uses getJSONObject and throws instead.
 */
package nz.co.selvifen.util;

import android.content.Context;
import android.graphics.Color;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, read once from assets/app_settings.json.
 */
public class SettingsManager {

	private static final String TAG = SettingsManager.class.getSimpleName();
	private static final String SETTINGS_FILE = "app_settings.json";

	private static SettingsManager instance;

	private JSONObject settings;

	private SettingsManager(Context context) {
		try {
			InputStream in = context.getAssets().open(SETTINGS_FILE);
			// The "\A" delimiter makes next() return the whole stream as one token; an empty file
			// throws NoSuchElementException, which is caught below.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			settings = new JSONObject(scanner.next());
			scanner.close();
		} catch (Exception e) {
			// After any failure the error is reported and settings stays null.
			ErrorReporter.GetInstance().report(e, TAG);
		}
	}

	/**
	 * Only the first caller's context is used to load the file; the contexts of later callers are
	 * ignored.
	 */
	public static synchronized SettingsManager GetInstance(Context context) {
		if (instance == null) {
			instance = new SettingsManager(context);
		}
		return instance;
	}

	public JSONObject getSettings() {
		return settings;
	}

	public JSONObject getColors() throws JSONException {
		// Unlike the other getters, this throws JSONException when "colours" is missing.
		return settings.getJSONObject("colours");
	}

	public JSONArray getMenuItems() {
		// Gives null, not an empty array, when "menu" is missing.
		return settings.optJSONArray("menu");
	}

	public String getFlurrykey() {
		return settings.optString("flurry_key");
	}

	public String getUserAgent() {
		return settings.optString("user_agent");
	}

	public String getCustomtitle() {
		return settings.optString("custom_title");
	}

	public String getFacebook() {
		return settings.optString("facebook");
	}

	public String getTwitter() {
		return settings.optString("twitter");
	}

	/**
	 * The feedback e-mail address.
	 */
	public String getFeedback() {
		return settings.optString("feedback");
	}

	public String getLink() {
		return settings.optString("link");
	}

	public String getInstagram() {
		return settings.optString("instagram");
	}

	public int getTitleHighlightColor() {
		JSONObject colours = settings.optJSONObject("colours");
		// A missing "colours" object or key falls back to black, while a string that is not a
		// colour makes Color.parseColor throw IllegalArgumentException.
		return Color.parseColor(colours == null ? "#000000" : colours.optString("TITLEHIGHLIGHT", "#000000"));
	}

	/**
	 * The custom category id.
	 */
	public long getCategory() {
		// Gives 0 when the key is missing.
		return settings.optLong("custom_category");
	}
}

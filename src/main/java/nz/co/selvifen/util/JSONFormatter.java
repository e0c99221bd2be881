/*
 * Turns JSON into and out of the shapes the app needs: an asset file parsed into an object, and
 * the poll's post body built from preferences and the queued user inputs. FormatArray turns an
 * integer list into a JSON array.
 */
package nz.co.selvifen.util;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import nz.co.model.UserInput;
import nz.co.selvifen.preference.SelviFenPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFormatter {

	public JSONFormatter() {
	}

	/**
	 * Reads a JSON asset. Never returns null: a missing or broken asset gives an empty object.
	 */
	public JSONObject JSONObjectify(String assetPath, Context context) {
		try {
			InputStream in = context.getAssets().open(assetPath);
			// The asset is decoded as UTF-8 explicitly rather than in the platform's default
			// charset.
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuilder text = new StringBuilder();
			try {
				char[] buffer = new char[4096];
				int read;
				while ((read = reader.read(buffer)) != -1) {
					text.append(buffer, 0, read);
				}
			} finally {
				// Closing the reader also closes the asset stream it wraps.
				reader.close();
			}
			return new JSONObject(text.toString());
		} catch (Exception e) {
			Log.e("JSONFormatter", "Could not read asset " + assetPath, e);
			return new JSONObject();
		}
	}

	/**
	 * The poll's "jsondata": {"user_id","update_id","latitude","longitude",
	 * "user_input":[{"id","type","data"}]}, where data is the input's stored JSON.
	 */
	public static String FormatToPost(Context context, List<UserInput> inputs) throws JSONException {
		JSONObject post = new JSONObject();
		post.put("user_id", SelviFenPreferences.getUserID(context));
		post.put("update_id", SelviFenPreferences.getUpdateID(context));
		Location location = SelviFenPreferences.getLocation(context);
		post.put("latitude", location.getLatitude());
		post.put("longitude", location.getLongitude());

		JSONArray userInputs = new JSONArray();
		// A null list still gives an empty "user_input" array, so the key is always present.
		if (inputs != null) {
			for (UserInput input : inputs) {
				JSONObject item = new JSONObject();
				item.put("id", input.getId());
				item.put("type", input.getType());
				// The stored text is parsed back so "data" nests as an object, not an escaped
				// string; text that is not a JSON object throws JSONException out of the whole
				// method.
				item.put("data", new JSONObject(input.getJson()));
				userInputs.put(item);
			}
		}
		post.put("user_input", userInputs);
		return post.toString();
	}

	public static JSONArray FormatArray(List<Integer> values) {
		JSONArray array = new JSONArray();
		if (values != null) {
			for (Integer value : values) {
				array.put(value);
			}
		}
		return array;
	}
}

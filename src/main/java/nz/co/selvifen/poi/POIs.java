package nz.co.selvifen.poi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import nz.co.selvifen.SelviFenApplication;
import nz.co.selvifen.poi.tables.Table_poi;
import nz.co.selvifen.util.ErrorReporter;
import nz.co.selvifen.util.LogSelviFen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for the POIs
 */
public class POIs extends ArrayList<HashMap<String, Object>> {

	/**
	 * The tag
	 */
	public static final String TAG = POIs.class.getName();
	/**
	 * The JSON object name
	 */
	public static final String JSON_OBJECT_NAME = "pois";
	/**
	 * The Json key action for the POIs (JSON)
	 */
	public static final String JSON_KEY_ACTION = "action";
	/**
	 * New action for the POIs insertion
	 */
	public static final String JSON_VALUE_INSERT = "new";
	/**
	 * Update action for the POIs update
	 */
	public static final String JSON_VALUE_UPDATE = "update";

	/**
	 * Each POI is a map. The numeric add keeps _id as a long, while the JSON extractors keep
	 * strings.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Add a POI to the POIs; the icon is skipped when it is -1
	 */
	public boolean add(long _id, double latitude, double longitude,
			float priority, String name, String address, int icon) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("_id", _id);
		hashMap.put("latitude", latitude);
		hashMap.put("longitude", longitude);
		hashMap.put("priority", priority);
		if (name != null)
			hashMap.put("name", name);
		if (address != null)
			hashMap.put("address", address);
		// -1 means no icon, and the "icon" key is left out.
		if (icon != -1)
			hashMap.put("icon", icon);
		return this.add(hashMap);
	}

	public boolean add(long _id, double latitude, double longitude,
			float priority, String name, String address, String iconResource,
			String myImageId) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("_id", _id);
		hashMap.put("latitude", latitude);
		hashMap.put("longitude", longitude);
		hashMap.put("priority", priority);
		if (name != null)
			hashMap.put("name", name);
		if (address != null)
			hashMap.put("address", address);
		// Only the text "-1" is skipped. A null iconResource is still stored under "icon".
		if (!"-1".equals(iconResource))
			hashMap.put("icon", iconResource);
		if (myImageId != null)
			hashMap.put("image", myImageId);
		return this.add(hashMap);
	}

	/**
	 * The POIs from the asset list
	 */
	JSONArray _json = null;
	/**
	 * The JSON itself
	 */
	String _jsonAsString = null;
	/**
	 * The json object of {@link POIs}
	 */
	JSONObject _jsonObject = null;
	/**
	 * Buffer used to insert into the main container
	 */
	JSONObject _poiJSON = null;

	/**
	 * Extract the content of an asset (JSON)
	 * 
	 * @param pathFile
	 *            the path to the asset
	 * @return true if every parsing went good, false otherwise
	 */
	public boolean extractContentFromAsset(String pathFile) {
		boolean result = false;
		// we reset any values that could have been loaded before
		_json = null;
		_jsonAsString = null;
		_jsonObject = null;
		_poiJSON = null;
		try {
			_jsonAsString = getJsonFromAssetFile(pathFile);
			_jsonObject = new JSONObject(_jsonAsString);

			if (_jsonObject.has(JSON_OBJECT_NAME)) {
				_json = _jsonObject.getJSONArray(JSON_OBJECT_NAME);
				LogSelviFen.d(TAG, "Found " + _json.length());
				for (int i = 0; i < _json.length(); i++) {
					_poiJSON = _json.getJSONObject(i);
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					for (String column : Table_poi.getValues()) {
						// Skip the category and action keys
						if (column != "category_major"
								&& column != "category_others"
								&& column != "action") {
							if (_poiJSON.has(column)) {

								hashMap.put(column,
										_poiJSON.getString(column));
							}
						}
					}
					// Every value kept from the asset is a String.
					this.add(hashMap);
				}
				result = true;
			}
		} catch (IOException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} catch (JSONException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			// we reset any values for this function
			_json = null;
			_jsonAsString = null;
			_jsonObject = null;
			_poiJSON = null;
		}
		return result;
	}

	/**
	 * Get a JSON content from an Asset
	 * 
	 * @param pathFile
	 *            The path to the asset
	 * @return The content
	 * @throws IOException
	 *             if the asset could not be found
	 */
	private String getJsonFromAssetFile(String pathFile) throws IOException {
		InputStream is = SelviFenApplication.getAppContext().getAssets()
				.open(pathFile);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = is.read(chunk)) != -1;) {
			buffer.write(chunk, 0, n);
		}
		is.close();
		return new String(buffer.toByteArray());
	}

	/**
	 * Extract the content of an JSONArray of POIS
	 * 
	 * @param json
	 *            the Json to parse
	 * @return true if every parsing went well, false otherwise
	 */
	public boolean extractContentFromJson(JSONArray json) {
		boolean result = false;

		// The array is held only for the duration of the call, and finally clears it.
		_json = json;
		try {
			LogSelviFen.d(TAG, "Found " + _json.length() + " " + _json);
			for (int i = 0; i < _json.length(); i++) {
				JSONObject poiJSON = _json.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();

				for (String column : Table_poi.getValues()) {
					if (poiJSON.has(column)) {
						LogSelviFen.d(TAG, "Found " + column + "  "
								+ poiJSON.get(column));

						if (column == "category_major") {
							// category_major must be numeric. A non-numeric value throws, and the
							// exception below stops the whole parse.
							hashMap.put(column, poiJSON.getInt(column));
						} else if (column == "category_others") {
							hashMap.put(column, poiJSON.getString(column));
						} else {
							hashMap.put(column, poiJSON.getString(column));
						}
					}
				}

				// The _id value becomes the String from poi_id, not a long.
				if (poiJSON.has("poi_id")) {
					// poi_id overrides the _id key
					hashMap.put("_id", poiJSON.getString("poi_id"));
				}
				this.add(hashMap);
			}
			result = true;
		} catch (Exception e) {
			// POIs added before the failure stay in the list.
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			// we reset any values for this function
			_json = null;
			_jsonAsString = null;
			_jsonObject = null;
		}
		return result;
	}

}

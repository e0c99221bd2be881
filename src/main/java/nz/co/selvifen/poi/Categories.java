package nz.co.selvifen.poi;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import nz.co.selvifen.poi.tables.Table_category;
import nz.co.selvifen.poi.tables.Table_poi_to_cat;
import nz.co.selvifen.util.ErrorReporter;
import nz.co.selvifen.util.LogSelviFen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of categories, each one a map keyed by column name. The add overloads store different key
 * sets, so readers must allow for missing keys.
 */
public class Categories extends ArrayList<HashMap<String, Object>> {

	private static final long serialVersionUID = 1L;

	public static final String TAG = Categories.class.getName();

	/**
	 * The JSON object name
	 */
	public static final String JSON_OBJECT_NAME = "categories";
	/**
	 * The action key of a category (JSON)
	 */
	public static final String JSON_KEY_ACTION = "action";
	/**
	 * New action for the categories insertion
	 */
	public static final String JSON_VALUE_INSERT = "new";
	/**
	 * Update action for the categories update
	 */
	public static final String JSON_VALUE_UPDATE = "update";

	public static final int NONE = -1;

	public Context mContext;

	/**
	 * The private constructor makes callers pass a Context, which asset reading needs.
	 */
	private Categories() {

	}

	public Categories(Context context) {
		this.mContext = context;
	}

	/**
	 * Add a category; label, showOnMenu and addInfo are not stored
	 */
	public boolean add(long category_id, long parent__id, int icon__id,
			String label, String display, String display_full,
			int showOnMenu, int addInfo) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put(Table_category.ID, category_id);
		hashMap.put("parent__id", parent__id);
		hashMap.put("icon__id", icon__id);
		hashMap.put("display", display);
		hashMap.put("display_full", display_full);
		return this.add(hashMap);
	}

	public boolean add(long category_id, int icon__id, String display,
			boolean isMajor, String test) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put(Table_category.ID, category_id);
		hashMap.put("icon__id", icon__id);
		hashMap.put("display", display);
		return false;
	}

	public boolean add(long category_id, int icon__id, String display,
			boolean isMajor) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put(Table_category.ID, category_id);
		hashMap.put("icon__id", icon__id);
		hashMap.put("display", display);
		// MAJOR is stored as a Boolean under the name of the Table_poi_to_cat constant.
		hashMap.put(Table_poi_to_cat.MAJOR.toString(),
				isMajor);
		return this.add(hashMap);
	}

	public boolean add(long category_id, int icon__id, String display,
			long parent__id) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put(Table_category.ID, category_id);
		hashMap.put("icon__id", icon__id);
		hashMap.put("display", display);
		hashMap.put("parent__id", parent__id);
		return this.add(hashMap);
	}

	public boolean add(long category_id, int icon__id, String display,
			String subtitle, float coef) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put(Table_category.ID, category_id);
		hashMap.put("icon__id", icon__id);
		hashMap.put("display", display);
		hashMap.put("subtitle", subtitle);
		// coef is stored as a Float, and subtitle is the only overload that sets "subtitle".
		hashMap.put("coef", coef);
		return this.add(hashMap);
	}

	
	/**
	 * Extract the content of an asset (JSON)
	 * 
	 * @param pathFile
	 *            the path to the asset
	 * @return true if every parsing went good, false otherwise
	 */
	public boolean extractContentFromAsset(String pathFile) {
		boolean result = false;
		try {
			String jsonString = getJsonFromAssetFile(pathFile);
			JSONObject jsonObject = new JSONObject(jsonString);
			// Without a "categories" key this returns false and adds nothing.
			if (jsonObject.has(JSON_OBJECT_NAME)) {
				JSONArray json = jsonObject.getJSONArray(JSON_OBJECT_NAME);
				LogSelviFen.d(TAG, "Found " + json.length());
				for (int i = 0; i < json.length(); i++) {
					JSONObject category = json.getJSONObject(i);
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					// Only keys listed by Table_category are copied, and every value is kept as a
					// String, so an id of 5 becomes "5".
					for (String column : Table_category.getValues()) {
						if (category.has(column)) {
							hashMap.put(column, category.getString(column));
						}
					}
					this.add(hashMap);
				}
				result = true;
			}
		} catch (IOException e) {
			// Categories added before a parse failure stay in the list.
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} catch (JSONException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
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
		InputStream is = mContext.getAssets().open(pathFile);
		// The whole stream is read, then decoded with the platform default charset.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = is.read(chunk)) != -1;) {
			buffer.write(chunk, 0, n);
		}
		is.close();
		return new String(buffer.toByteArray());
	}

	/**
	 * Extract the content of an JSONArray of categories to INSERT
	 * 
	 * @param json
	 *            the Json to parse
	 * @return true if every parsing went well, false otherwise
	 */
	public boolean extractContentFromJsonToInsert(JSONArray json) {
		boolean result = false;
		try {
			LogSelviFen.d(TAG, "Found " + json.length());
			for (int i = 0; i < json.length(); i++) {
				JSONObject category = json.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				// Only entries whose action is "new" are added. A missing action skips the entry.
				boolean isNew = false;
				// Check if it's an insert
				if (category.has(JSON_KEY_ACTION)) {
					if (category.getString(JSON_KEY_ACTION)
							.equals(JSON_VALUE_INSERT)) {
						isNew = true;
					}
				}
				if (isNew) {
					for (String column : Table_category.getValues()) {
						if (category.has(column)) {
							hashMap.put(column, category.getString(column));
						}
					}
					this.add(hashMap);
				}
			}
			// This stays true even when no entry was added, for example when every action is
			// "update".
			result = true;
		} catch (JSONException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		}
		return result;
	}

	public boolean extractContentFromJsonToUpdate(JSONArray json) {
		boolean result = false;
		try {
			LogSelviFen.d(TAG, "Found " + json.length());
			for (int i = 0; i < json.length(); i++) {
				JSONObject category = json.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				boolean isNew = false;

				// Check if it's an insert
				if (!category.isNull(JSON_KEY_ACTION)) {
					if (category.getString(JSON_KEY_ACTION)
							.equals(JSON_VALUE_INSERT)) {
						isNew = true;
					}
				}
				if (!isNew) {
					for (String column : Table_category.getValues()) {
						if (category.has(column)) {
							hashMap.put(column, category.getString(column));
						}
					}
					this.add(hashMap);
				}
			}
			result = true;
		} catch (Exception e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		}
		return result;
	}

}

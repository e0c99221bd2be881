/*
 * Maps between JSON user inputs and rows of the user_input table. save builds the column values
 * and inserts a new row through DataManager's database, and getResultFromRow reads a row back into
 * a UserInput.
 */
package nz.co.model;

import android.content.ContentValues;
import android.database.Cursor;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.poi.tables.Table;

import org.json.JSONObject;

/**
 * Turns user inputs into user_input rows and back.
 */
public class UserInputDAO {

	public UserInputDAO() {
	}

	/**
	 * Queues an input as a new unsent row.
	 */
	public static void save(JSONObject object, String type) {
		// save is static, so it makes a throwaway instance only to reach buildContentValues.
		ContentValues values = new UserInputDAO().buildContentValues(object, type);
		DataManager.GetInstance().getDatabase().insert(Table.USER_INPUT.getName(), null, values);
	}

	public ContentValues buildContentValues(JSONObject object, String type) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("json", object.toString());
		values.put("isSent", 0);
		return values;
	}

	public UserInput getResultFromRow(Cursor cursor) {
		// Any non-zero isSent reads as true, so the 0 written by buildContentValues comes back as
		// false.
		return new UserInput(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("type")),
				cursor.getString(cursor.getColumnIndex("json")), cursor.getInt(cursor.getColumnIndex("isSent")) != 0);
	}
}

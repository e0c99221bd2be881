package nz.co.selvifen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app's database. Every column name exists in one table only, so DataManager's joins
 * can name them unqualified. An upgrade drops everything; the next poll fetches it again from
 * update id 0.
 */
public class DataSQLManager extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "cm_up_to_date3.db";
	private static final int DATABASE_VERSION = 1;

	private static final String[] TABLES = { "poi", "cat", "poicat", "user_input", "user_comment", "status" };

	public DataSQLManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE poi (_id INTEGER PRIMARY KEY, name TEXT, latitude REAL, longitude REAL, priority REAL DEFAULT 0, "
				+ "address TEXT, icon TEXT, image TEXT DEFAULT '', contact TEXT, website TEXT, hours TEXT, fees TEXT, details_en TEXT, "
				+ "directions TEXT, comment TEXT, rating TEXT, status TEXT, show_booking_link INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE cat (_id INTEGER PRIMARY KEY, parent__id INTEGER DEFAULT 0, icon__id TEXT, display_full TEXT, "
				+ "subtitle TEXT DEFAULT '', flags INTEGER DEFAULT 0, coef INTEGER DEFAULT 0, priority_list INTEGER DEFAULT 0, custom TEXT)");
		// insert(POIs) relies on the unique pair: a second link to the same category throws and
		// becomes an update of major.
		db.execSQL("CREATE TABLE poicat (poi__id INTEGER, cat__id INTEGER, major INTEGER DEFAULT 0, UNIQUE(cat__id, poi__id))");
		db.execSQL("CREATE TABLE user_input (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, json TEXT, isSent INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE user_comment (_id INTEGER PRIMARY KEY, poi_id INTEGER, user_id INTEGER, comment_text_en TEXT, "
				+ "reply_text_en TEXT DEFAULT '', modified TEXT, rating TEXT)");
		db.execSQL("CREATE TABLE status (update_id INTEGER)");
		db.execSQL("INSERT INTO status (update_id) VALUES (0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}

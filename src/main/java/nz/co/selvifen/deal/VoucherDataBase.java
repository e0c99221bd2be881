/*
 * Keeps its own SQLite file, vouchers.db, with a voucher table of deals and a message table of
 * server messages. Deals are keyed by the deal's own id and carry a claimed flag. storeDeals swaps
 * in the latest unclaimed deals while claimed rows stay, and claim marks a single deal as claimed.
 * The readers turn rows back into Deal objects, or into POIs through DataManager. One shared
 * instance is reached through GetInstance.
 */
package nz.co.selvifen.deal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.poi.POI;

/**
 * Store of the deals (the nearby ones and the claimed vouchers) and of the server's messages,
 * apart from the POI database.
 */
public class VoucherDataBase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "vouchers.db";
	private static final int DATABASE_VERSION = 1;

	private static VoucherDataBase instance;

	private Context mContext;

	private VoucherDataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	public static synchronized VoucherDataBase GetInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the shared instance does not hold on to the
			// activity that first asked for it.
			instance = new VoucherDataBase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Here _id is the deal's own id and is not generated, so the conflict rules in storeDeals
		// and claim act per deal.
		db.execSQL("CREATE TABLE " + VoucherDBConstants.voucher_table_name
				+ " (_id INTEGER PRIMARY KEY, poi_id INTEGER, title TEXT, description TEXT,"
				+ " latitude REAL, longitude REAL, claimed INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE " + VoucherDBConstants.message_table_name
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ VoucherDBConstants.messageContent + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only one version so far
	}

	public boolean hasClaimedVouchers() {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(),
				VoucherDBConstants.voucher_table_name, "claimed = 1") > 0;
	}

	public boolean isClaimed(Deal deal) {
		// Only a claimed row with the deal's id counts; an unclaimed or missing row gives false.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), VoucherDBConstants.voucher_table_name,
				"_id = ? AND claimed = 1", new String[] { String.valueOf(deal.getId()) }) > 0;
	}

	public boolean isTableExists(String tableName) {
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { tableName });
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}

	/**
	 * Every stored deal: the last ones the server sent and the claimed ones.
	 */
	public List<Deal> getNearByDeals() {
		return readDeals(null);
	}

	public POI[] getMyVouchers() {
		return toPOIs(readDeals("claimed = 1"));
	}

	public POI[] getNearByDealsPOI() {
		return toPOIs(readDeals(null));
	}

	public void insert(String table, ContentValues values) {
		getWritableDatabase().insert(table, null, values);
	}

	/**
	 * Replaces the unclaimed deals with these. A deal already claimed stays claimed.
	 */
	public void storeDeals(List<Deal> deals) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Only unclaimed rows are deleted, then new rows are inserted with IGNORE, so claimed
			// rows keep their state. If deal 7 is claimed and sent again, its insert conflicts on
			// _id 7 and is skipped, and the deal stays claimed. The transaction makes the swap all
			// or nothing.
			db.delete(VoucherDBConstants.voucher_table_name, "claimed = 0", null);
			for (Deal deal : deals) {
				db.insertWithOnConflict(VoucherDBConstants.voucher_table_name, null,
						toValues(deal, 0), SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void claim(Deal deal) {
		// REPLACE turns an existing unclaimed row for the deal into a claimed one, or adds the row
		// if the deal was never stored.
		getWritableDatabase().insertWithOnConflict(
				VoucherDBConstants.voucher_table_name, null, toValues(deal, 1),
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The oldest message from the server, or null when there is none
	 */
	public String getMessage() {
		// Ordered by the autoincrement _id and limited to one row, so this returns the first
		// message stored.
		Cursor cursor = getReadableDatabase().query(
				VoucherDBConstants.message_table_name,
				new String[] { VoucherDBConstants.messageContent }, null, null,
				null, null, "_id", "1");
		String message = null;
		if (cursor.moveToFirst()) {
			message = cursor.getString(0);
		}
		cursor.close();
		return message;
	}

	public void deleteMessages() {
		getWritableDatabase().delete(VoucherDBConstants.message_table_name,
				null, null);
	}

	private List<Deal> readDeals(String selection) {
		List<Deal> deals = new ArrayList<Deal>();
		// A null selection reads every row, and rows come back in _id order.
		Cursor cursor = getReadableDatabase().query(
				VoucherDBConstants.voucher_table_name,
				new String[] { "_id", "poi_id", "title", "description",
						"latitude", "longitude" }, selection, null, null, null,
				"_id");
		while (cursor.moveToNext()) {
			deals.add(new Deal(cursor.getLong(0), cursor.getLong(1), cursor
					.getString(2), cursor.getString(3), cursor.getDouble(4),
					cursor.getDouble(5)));
		}
		cursor.close();
		return deals;
	}

	/**
	 * The POIs of the deals; a deal whose POI is not in the database is left out.
	 */
	private POI[] toPOIs(List<Deal> deals) {
		List<POI> pois = new ArrayList<POI>();
		for (Deal deal : deals) {
			// The lookups keep the order of the deals, so the POIs come out in deal order.
			POI poi = DataManager.GetInstance().getPOIInformationForDeal(
					mContext, deal.getPoi_id());
			if (poi != null) {
				pois.add(poi);
			}
		}
		return pois.toArray(new POI[pois.size()]);
	}

	private ContentValues toValues(Deal deal, int claimed) {
		ContentValues values = new ContentValues();
		values.put("_id", deal.getId());
		values.put("poi_id", deal.getPoi_id());
		values.put("title", deal.getTitle());
		values.put("description", deal.getDescription());
		values.put("latitude", deal.getLatitude());
		values.put("longitude", deal.getLongitude());
		values.put("claimed", claimed);
		return values;
	}
}

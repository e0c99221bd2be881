/*
 * Wraps one shared writable SQLite database for the app. A lazily created singleton opens it, and
 * the static helpers reuse the same static handle, so GetInstance must run before any static
 * method is called. Server batches of points of interest, categories, category links and comments
 * are merged into the poi, cat, poicat and user_comment tables inside transactions opened by
 * beginTransaction, which also raises the static dbInUse flag that callers drop after
 * endTransaction. When cypher.doCycpher is set, coordinates and most text are stored enciphered,
 * so queries encipher their bounds and readers decipher each row with its own _id. Category
 * filters come from a tree built from the cat rows, which getListleavesIDQueryPart turns into an
 * OR list of leaf ids for map, list and search queries, while user actions are queued as
 * user_input rows that are read back, marked as sent and then deleted.
 */
package nz.co.selvifen.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import nz.co.selvifen.SelviFenApplication;
import nz.co.selvifen.Category;
import nz.co.selvifen.deal.VoucherDataBase;
import nz.co.selvifen.poi.Categories;
import nz.co.selvifen.poi.POI;
import nz.co.selvifen.poi.POIs;
import nz.co.selvifen.poi.POIsToCats;
import nz.co.selvifen.poi.tables.Table;
import nz.co.selvifen.poi.tables.Table_category;
import nz.co.selvifen.poi.tables.Table_poi;
import nz.co.selvifen.poi.tables.Table_poi_to_cat;
import nz.co.selvifen.poi.tables.Table_status;
import nz.co.selvifen.poi.tables.Table_user_comment;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.util.APP_CONSTANTS;
import nz.co.selvifen.util.Cypher;
import nz.co.selvifen.util.DatabaseFlags;
import nz.co.selvifen.util.ErrorReporter;
import nz.co.selvifen.util.FileWrite;
import nz.co.selvifen.util.JSONFormatter;
import nz.co.selvifen.util.LogSelviFen;
import nz.co.selvifen.util.Time;
import nz.co.selvifen.util.Translator;
import nz.co.selvifen.util.Utilities;
import nz.co.model.UserInput;
import nz.co.model.UserInputDAO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a single database handle and cipher for the process. Every query here is built against the
 * tables poi, cat, poicat, user_comment, user_input and status, and most results are copied out of
 * the cursor before it is closed.
 */
public class DataManager {
	private static final String TAG = DataManager.class.getName();
	/**
	 * Set once by GetInstance and returned to every later caller.
	 */
	private static DataManager dataService = null;
	/**
	 * Creation guard checked inside the synchronized GetInstance, so the private constructor runs
	 * at most once through that path.
	 */
	private static boolean instantiated = false;
	/**
	 * Static, so the helper created by the single constructor call stays reachable from
	 * getDatabase.
	 */
	private static DataSQLManager dbHelper;
	/**
	 * Static handle opened in the constructor. The static write helpers such as addNewPOI and
	 * reportProblem use it directly, so they throw NullPointerException if GetInstance has not
	 * been called yet.
	 */
	private static SQLiteDatabase db;
	/**
	 * Raised by beginTransaction and lowered by callers after endTransaction. Inside this class it
	 * is only read through isDbInUse; it does not block a second transaction from starting.
	 */
	private static boolean dbInUse = false;
	/**
	 * Its doCycpher flag decides, throughout this class, whether coordinates and text go through
	 * geo_cipher/cipher_it on write and geo_decipher/cipher_it(..., true) on read.
	 */
	public Cypher cypher;
	/**
	 * Date formatter set up in the constructor for yyyy-MM-dd in UTC.
	 */
	SimpleDateFormat sdf;

	/**
	 * Builds the helper and cipher from the application context, opens the writable database and
	 * turns on write-ahead logging on API 11 and later. WAL lets readers keep working while the
	 * non-exclusive transactions from beginTransaction write.
	 */
	@SuppressLint("NewApi")
	private DataManager() {
		dbHelper = new DataSQLManager(SelviFenApplication.getAppContext());
		cypher = new Cypher(SelviFenApplication.getAppContext());
		db = dbHelper.getWritableDatabase();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			db.enableWriteAheadLogging();
		}
		// UTC is fixed so a formatted date does not shift with the device's time zone.
		sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * SQLiteOpenHelper hands back its cached open database, so this is normally the same handle as
	 * the static db field. Callers must not close it, since every method here keeps using that
	 * handle.
	 */
	public SQLiteDatabase getDatabase() {
		return dbHelper.getWritableDatabase();
	}

	/**
	 * This is a singleton pattern
	 * 
	 * @return instance of the singleton
	 */
	public synchronized static DataManager GetInstance() {
		// The flag rather than a null check decides creation; because the method is synchronized,
		// two threads calling it at once cannot both build a DataManager and open two helpers.
		if (!instantiated) {
			dataService = new DataManager();
			instantiated = true;
		}
		return dataService;
	}

	/**
	 * Starts a transaction on the given handle and raises dbInUse. Every caller here pairs it with
	 * endTransaction, and the work is committed only if setTransactionSuccessful ran before that.
	 */
	@SuppressLint("NewApi")
	private static void beginTransaction(SQLiteDatabase dbw) {

		// beginTransactionNonExclusive exists only from API 11, the same level that enables WAL in
		// the constructor. Older devices fall back to an exclusive transaction, which blocks other
		// connections for its whole length.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// non-exclusive transactions where write-ahead logging is available
			dbw.beginTransactionNonExclusive();
		} else {
			dbw.beginTransaction();
		}
		// The flag goes up only after the transaction has begun, so a failing begin leaves it
		// false.
		dbInUse = true;
	}

	/**
	 * Fills poi with 100000 synthetic rows, each with a name and a latitude and longitude in the
	 * range 0 to 200. The fixed seed 200 makes every run produce the same sequence of values.
	 */
	public void generateRandomInsert() {
		// execute the request
		beginTransaction(db);

		// Insert updates into the database
		try {
			// Running the whole loop inside one transaction gives one commit instead of 100000,
			// each of which would otherwise sync to disk.
			Random r = new Random(200);
			for (long i = 0; i < 100000; i++) {
				// Construct the data to insert
				ContentValues values = new ContentValues();
				values.put("name", "number " + r.nextDouble() * 200);
				values.put("latitude", r.nextDouble() * 200);
				values.put("longitude", r.nextDouble() * 200);
				db.insert("poi", null, values);
			}
			// Reached only when the loop finishes; if an SQLException escapes first,
			// endTransaction in the finally block rolls back every row inserted so far.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// Report if there one
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			// Clean up when done
			db.endTransaction();
			dbInUse = false;
		}
	}

	/**
	 * Runs the SQL with no bound arguments. The caller owns the returned cursor and has to close
	 * it.
	 */
	public Cursor doRawQuery(String sql) {
		return db.rawQuery(sql, null);
	}

	/**
	 * Merges one server batch into poi and poicat inside a single transaction. Each entry's
	 * "action" picks delete, update, or (for anything else, or no action) insert, and its
	 * category_major and category_others keys rebuild the category links. The count returned is
	 * the number of entries handled: deletes are counted unconditionally, updates when the update
	 * call does not throw even if it matched no row, and inserts only when insertOrThrow succeeds.
	 */
	public int insert(POIs requestResult) throws JSONException {
		int nbInserted = 0;
		Boolean update = false;
		Boolean remove = false;
		// A null or empty batch returns 0 without opening a transaction.
		if (requestResult == null || requestResult.size() == 0) {
			LogSelviFen.d(TAG, "Size null");
		} else {
			// execute the request
			beginTransaction(db);

			// Insert updates into the database
			try {
				for (HashMap<String, Object> poi : requestResult) {
					// Reset per entry so one entry's action never carries over to the next.
					update = false;
					remove = false;
					// Construct the data to insert
					ContentValues values = new ContentValues();
					// Actions are compared with equals, so the values must be exactly "update" or
					// "delete"; any other action string falls through to the insert path.
					if (poi.containsKey("action")) {
						if (poi.get("action").equals("update")) {
							update = true;
						}
						if (poi.get("action").equals("delete")) {
							remove = true;
						}
						LogSelviFen.d(TAG, " EXTRACTOR poi" + ".get(Table_poi.ACTION):" + poi.get("action"));
					}
					// Links are deleted before the poi row so no poicat row is left pointing at a
					// removed _id. The link delete builds its where clause by concatenation, while
					// the poi delete binds the id as an argument.
					if (remove) {
						int removedLinks = db.delete(Table.POI_TO_CATEGORY.getName(), Table_poi_to_cat.POI__ID.getSQLColumn() + "=" + poi.get("_id"), null);
						int removedPois = db.delete(Table.POI.getName(), "_id=?", new String[]{poi.get("_id") + ""});
						Log.i("", " Insert REMOVE _id=" + poi.get("_id"));
						ErrorReporter.GetInstance().report("POi with id " + poi.get("_id") + "remove poi cat from " + poi.get(Table.POI_TO_CATEGORY) + " success = " + removedLinks
								+ " remove poi from  " + Table.POI.getName() + " success = " + removedPois);

						nbInserted += 1;
					} else {
						// Walks the poi column list and copies each column this entry carries into
						// values; columns missing from the entry are left out, so an update leaves
						// them unchanged.
						for (String key : Table_poi.getValuesForQuery()) {
							// _id must be a numeric String. A missing or non-numeric id throws
							// NumberFormatException, which the SQLException handler below does not
							// catch, so the finally block rolls back the whole batch and the
							// exception leaves the method.
							long id = Long.parseLong((String) poi.get("_id"));
							// These three keys carry category links and the control action rather
							// than poi columns, and the link keys are processed separately after
							// the row is written.
							if (key == "category_major" || key == "category_others" || key == "action") {
								// DO Nothing
							} else {
								// On update the primary key is left out of values; the row is
								// matched by the where clause instead.
								if (update && key == "_id") {
									// Don t put ID

								} else {
									if (poi.containsKey(key)) {

										// Enciphered storage: _id stays a number, latitude and
										// longitude go through geo_cipher, icon, priority and
										// show_booking_link stay plain, and every other column is
										// enciphered with cipher_it keyed by this row's id.
										// Readers in this class decode those columns with
										// cipher_it(value, id, true), so the stored text can only
										// be read back with the same _id.
										if (cypher.doCycpher) {
											if (key.equalsIgnoreCase("_id")) {
												values.put(key, id);
											} else if (key.equalsIgnoreCase("latitude") || key.equalsIgnoreCase("longitude")) {
												// Coordinates must arrive as numeric strings; get()
												// and getCustomForEverythingCat pass their bounds
												// through the same geo_cipher so comparisons happen
												// on the stored form.
												values.put(key, cypher.geo_cipher(Double.parseDouble((String) poi.get(key))));
											} else if (key.equalsIgnoreCase("icon") || key.equalsIgnoreCase("priority")) {
												values.put(key, (String) poi.get(key));
											} else if (key.equalsIgnoreCase("show_booking_link")) {
												values.put(key, (String) poi.get(key));
											} else {
												String cipheredText = cypher.cipher_it((String) poi.get(key), id, false);
												values.put(key, cipheredText);
											}
										} else {
											// Plain storage keeps the server strings as they are,
											// apart from _id, which is stored as a long.
											if (key.equalsIgnoreCase("_id")) {
												values.put(key, id);
											} else {
												values.put(key, (String) poi.get(key));
											}
										}
										Log.i("", " Insert putting" + poi.get(key) + " in column  " + key);
									}
								}
							}
						}
						// Update failures are reported and the loop continues, so one bad row does
						// not cancel the rest of the batch.
						if (update) {
							try {
								int resultUpdate = db.update(Table.POI.getName(), values, "_id = " + poi.get("_id"), null);
								Log.d(TAG, "indsert update  " + poi.get("_id") + ":" + resultUpdate);
								nbInserted += 1;
							} catch (Exception e) {
								ErrorReporter.GetInstance().report(e, TAG);
								LogSelviFen.w(TAG, "", e);
							}
						} else {
							try {
								// insertOrThrow raises on a conflict such as an existing _id,
								// where plain insert would only return -1, so the failure reaches
								// the reporter and the entry is not counted.
								long insertResult = db.insertOrThrow(Table.POI.getName(), null, values);
								Log.d(TAG, "INsERT insert  " + poi.get("_id") + ":" + insertResult);
								LogSelviFen.d(TAG, " EXTRACTOR insert poi on:" + poi.get("name") + ":" + insertResult);
								ErrorReporter.GetInstance().report("POI inserted with insertResult " + insertResult);
								nbInserted += 1;
							} catch (Exception e) {
								Log.d(TAG, "INsERT insert error  " + e.getMessage());
								ErrorReporter.GetInstance().report(e, TAG);
								LogSelviFen.w(TAG, "", e);
							}
						}

						// On update, all existing links for the poi are removed so the category
						// keys below replace them; an update entry with neither category key
						// leaves the poi with no poicat rows.
						if (update) {
							// remove all lines of poi to cat
							int removedLinks = db.delete(Table.POI_TO_CATEGORY.getName(), Table_poi_to_cat.POI__ID.getSQLColumn() + "=" + poi.get("_id"), null);
							LogSelviFen.e(TAG, " EXTRACTOR update poi, so removing poi_to_cat_first on:" + poi.get("_id") + " with result r1:" + removedLinks);
						}

						///////////////////////////////////////////////////////////////
						/// For Major Cat
						///////////////////////////////////////////////////////////////
						if (poi.containsKey("category_major")) {
							// Adds the primary link with major = 1, which getPOICategories sorts
							// first.
							String poi_id = (String) poi.get("_id");
							// Unlike the other values, category_major must be an Integer object in
							// the map; a String there throws ClassCastException, which escapes the
							// SQLException handler and rolls back the batch.
							int cat_id = (Integer) poi.get("category_major");
							int major = 1;
							ContentValues valuesMajor = new ContentValues();
							valuesMajor.put(Table_poi_to_cat.CAT__ID.getSQLColumn(), cat_id);
							valuesMajor.put(Table_poi_to_cat.POI__ID.getSQLColumn(), poi_id);
							valuesMajor.put(Table_poi_to_cat.MAJOR.getSQLColumn(), major);
							try {
								// If the pair already exists and the insert fails, only the major
								// flag of that existing (cat, poi) row is set to 1.
								db.insertOrThrow(Table.POI_TO_CATEGORY.getName(), null, valuesMajor);
							} catch (Exception e) {
								ErrorReporter.GetInstance().report(e, TAG);
								ContentValues majorOnly = new ContentValues();
								majorOnly.put(Table_poi_to_cat.MAJOR.getSQLColumn(), major);
								int resultUpdate = db.update(Table.POI_TO_CATEGORY.getName(), majorOnly,
										Table_poi_to_cat.CAT__ID.getSQLColumn() + " = " + cat_id + " and " + Table_poi_to_cat.POI__ID.getSQLColumn() + " = "
												+ poi_id, null);

								LogSelviFen.d(TAG, " EXTRACTOR Update poi_to_cat on:" + poi.get("_id") + ":" + resultUpdate);
							}
						} else {
							if (LogSelviFen.SHOW_DEBUG) {
								LogSelviFen.d(TAG, " EXTRACTOR no major update found for " + poi.get("_id"));
							}
						}

						///////////////////////////////////////////////////////////////
						/// For Sub Cats
						///////////////////////////////////////////////////////////////
						if (poi.containsKey("category_others")) {
							LogSelviFen.d(TAG, " EXTRACTOR Foudn others!!" + poi.get("_id"));
							// category_others is JSON array text, for example "[\"3\",\"7\"]",
							// which becomes catIds {3, 7}. Malformed text makes the JSONArray
							// constructor throw JSONException, which the method declares, after
							// the finally block rolls back the batch.
							final String catString = (String) poi.get("category_others");

							final JSONArray categories = new JSONArray(catString);
							if (categories != null && categories.length() > 0) {
								final Integer[] catIds = new Integer[categories.length()];
								for (int i = 0; i < categories.length(); i++) {
									catIds[i] = Integer.valueOf(categories.getString(i));
								}
								LogSelviFen.d(TAG, " EXTRACTOR Foudn others converted!!" + poi.get("_id"));
								// Secondary links are stored with major = 0.
								int major = 0;
								for (Integer cat_id : catIds) {
									String poi_id = (String) poi.get("_id");
									ContentValues valuesMajor = new ContentValues();
									valuesMajor.put(Table_poi_to_cat.CAT__ID.getSQLColumn(), cat_id);
									valuesMajor.put(Table_poi_to_cat.POI__ID.getSQLColumn(), poi_id);
									valuesMajor.put(Table_poi_to_cat.MAJOR.getSQLColumn(), major);
									try {
										// If this insert fails, the fallback update writes all
										// three columns again, so the existing pair ends up with
										// major = 0; for example, if the same id also appeared as
										// category_major and the insert of the duplicate pair
										// fails, that major link is downgraded.
										db.insertOrThrow(Table.POI_TO_CATEGORY.getName(), null, valuesMajor);
										LogSelviFen.d(TAG,
												" EXTRACTOR insert poi_toCat others on:" + poi.get("_id") + ":" + poi_id + " and cat:" + cat_id);
									} catch (Exception e) {
										ErrorReporter.GetInstance().report(e, TAG);
										LogSelviFen.w(TAG, "", e);
										int resultUpdate = db.update(Table.POI_TO_CATEGORY.getName(), valuesMajor,
												Table_poi_to_cat.CAT__ID.getSQLColumn() + " = " + cat_id + " and " + Table_poi_to_cat.POI__ID.getSQLColumn()
														+ " = " + poi_id, null);

										LogSelviFen.d(TAG, " EXTRACTOR Update poi_to_cat others on:" + poi.get("_id") + ":" + resultUpdate);
									}

								}
							}
						} else {
							if (LogSelviFen.SHOW_DEBUG) {
								LogSelviFen.d(TAG, " EXTRACTOR no other cats update found for " + poi.get("_id"));
							}
						}

					}

				}
				// The batch commits only if no SQLException escaped the loop; per-row failures
				// caught inside do not prevent the commit.
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				// Report if there one
				ErrorReporter.GetInstance().report(e, TAG);
				LogSelviFen.w(TAG, "", e);
			} finally {
				// Clean up when done
				db.endTransaction();
				dbInUse = false;
			}
		}
		return nbInserted;
	}

	/**
	 * Inserts category rows in one transaction, copying the Table_category columns that each map
	 * contains. db.insert returns -1 rather than throwing on a conflict, so the count includes
	 * rows that were not actually written.
	 */
	public int insert(Categories requestResult) {
		int nbInserted = 0;
		if (requestResult == null || requestResult.size() == 0) {
			LogSelviFen.d(TAG, "Size null");
		} else {
			// execute the request
			beginTransaction(db);

			// Insert updates into the database
			try {
				for (HashMap<String, Object> category : requestResult) {

					// Construct the data to insert
					ContentValues values = new ContentValues();
					// Per-row exceptions, such as a ClassCastException from a non-String value,
					// are reported and skipped so the rest of the batch still commits.
					try {
						for (String key : Table_category.getValues()) {
							if (category.containsKey(key)) {
								values.put(key, (String) category.get(key));
							}
						}
						db.insert(Table.CATEGORY.getName(), null, values);
						nbInserted += 1;
					} catch (Exception ex) {
						ErrorReporter.GetInstance().report(ex, TAG);
					}

				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				// Report if there one
				ErrorReporter.GetInstance().report(e, TAG);
				LogSelviFen.w(TAG, "", e);
			} finally {
				// Clean up when done
				db.endTransaction();
				dbInUse = false;
			}
		}
		return nbInserted;
	}

	/**
	 * Updates existing category rows matched by their id column, copying every other column the
	 * map carries. The count increments for every update call that does not throw, including calls
	 * that matched no row.
	 */
	public int update(Categories requestResult) {
		int nbInserted = 0;
		if (requestResult == null || requestResult.size() == 0) {
			LogSelviFen.d(TAG, " EXTRACTOR Size null");
		} else {
			// execute the request
			beginTransaction(db);

			// Insert updates into the database
			try {
				for (HashMap<String, Object> category : requestResult) {

					// Construct the data to insert
					ContentValues values = new ContentValues();
					try {
						// The id column is skipped so the primary key is never rewritten. The
						// update's where clause concatenates the map's id; a missing id becomes "=
						// null", which matches no row in SQL.
						for (String key : Table_category.getValues()) {
							// Id should nto be updated
							if (key != Table_category.ID) {
								if (category.containsKey(key)) {
									values.put(key, (String) category.get(key));
								}
							}
						}
						int result = db.update(Table.CATEGORY.getName(), values, Table_category.ID + " = " + category.get(Table_category.ID), null);
						LogSelviFen.d(TAG, " EXTRACTOR Update on:" + category.get(Table_category.ID) + ":" + result);
						nbInserted += 1;
					} catch (Exception ex) {
						ErrorReporter.GetInstance().report(ex, TAG);
					}

				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				// Report if there one
				ErrorReporter.GetInstance().report(e, TAG);
				LogSelviFen.w(TAG, "", e);
			} finally {
				// Clean up when done
				db.endTransaction();
				dbInUse = false;
			}
		}
		return nbInserted;
	}

	/**
	 * Inserts poicat rows whose keys are Table_poi_to_cat enum constants, translated to column
	 * names with getSQLColumn. Values must be Strings, and as with categories, db.insert failures
	 * return -1 and are still counted.
	 */
	public int insert(POIsToCats requestResult) {
		int nbInserted = 0;
		if (requestResult == null || requestResult.size() == 0) {
			LogSelviFen.d(TAG, " EXTRACTOR Size null");
		} else {
			// execute the request
			beginTransaction(db);

			// Insert updates into the database
			try {
				for (HashMap<Enum<Table_poi_to_cat>, Object> poitocat : requestResult) {

					// Construct the data to insert
					ContentValues values = new ContentValues();
					try {
						for (Table_poi_to_cat key : Table_poi_to_cat.getValues()) {
							if (poitocat.containsKey(key)) {
								values.put(key.getSQLColumn(), (String) poitocat.get(key));
							}
						}
						db.insert(Table.POI_TO_CATEGORY.getName(), null, values);
						nbInserted += 1;
					} catch (Exception ex) {
						ErrorReporter.GetInstance().report(ex, TAG);
					}

				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				// Report if there one
				ErrorReporter.GetInstance().report(e, TAG);
				LogSelviFen.w(TAG, "", e);
			} finally {
				// Clean up when done
				db.endTransaction();
				dbInUse = false;
			}
		}
		return nbInserted;
	}

	/**
	 * Returns the POIs inside a bounding box for one category. latlong holds [min longitude, max
	 * longitude, min latitude, max latitude], limit caps the row count, and categoryId 0 means
	 * every menu category plus the custom category. The ids -1000 and -1001 hand off to the
	 * voucher database for the user's vouchers and nearby deals.
	 */
	public POI[] get(Double[] latlong, int limit, Long categoryId) {
		Cursor cursor = null;
		POI[] poi = new POI[0];
		POI[] out;
		int index = 0;
		// categoryId is a Long unboxed for these comparisons, so a null id throws
		// NullPointerException here.
		if (categoryId == -1000L) {
			LogSelviFen.d("", "MY VOUCHERS doing my vouchers ");
			out = VoucherDataBase.GetInstance(SelviFenApplication.getAppContext()).getMyVouchers();
		} else if (categoryId == -1001L) {
			LogSelviFen.d("", "MY VOUCHERS doing NEARBY_DEALS ");
			out = VoucherDataBase.GetInstance(SelviFenApplication.getAppContext()).getNearByDealsPOI();
		} else {
			String query = "select p._id, p.name , p.latitude, p.longitude,p.priority,p.address, p.icon as icon ,p.image,c.icon__id,c.flags ";
			query += " from poi as p ";
			query += " inner join poicat as pc on p._id = pc.poi__id ";
			query += " inner join cat as c on c._id = pc.cat__id ";

			try {
				// Both branches build the same clauses; in cipher mode the four bounds go through
				// geo_cipher so they match the stored form of the columns.
				if (!cypher.doCycpher) {
					query += " where longitude >  '" + latlong[0] + "' ";
					query += " and longitude < '" + latlong[1] + "' ";
					query += " and latitude > '" + latlong[2] + "' ";
					query += " and latitude < '" + latlong[3] + "' ";
					// Category 0 expands through getEverything to the leaves of every menu
					// category; any other id expands to the leaves of that category's subtree.
					query += " and " + (categoryId == 0 ? getEverything() : getListleavesIDQueryPart(categoryId));
					query += " order by priority ";
					query += " limit " + limit + ";";
				} else {
					query += " where longitude >  '" + cypher.geo_cipher(latlong[0]) + "' ";
					query += " and longitude < '" + cypher.geo_cipher(latlong[1]) + "' ";
					query += " and latitude > '" + cypher.geo_cipher(latlong[2]) + "' ";
					query += " and latitude < '" + cypher.geo_cipher(latlong[3]) + "' ";
					query += " and " + (categoryId == 0 ? getEverything() : getListleavesIDQueryPart(categoryId));
					query += " order by priority ";
					query += " limit " + limit + ";";
				}
				LogSelviFen.d(TAG, "query get:" + query + " ID = " + categoryId);
				cursor = db.rawQuery(query, null);
				LogSelviFen.d(TAG, "query get:" + query + "    ID = " + categoryId);
				// Looked up once for the requested category and used for every row: if bit 0x800
				// is set the category's icon__id is shown instead of the poi's own icon. A missing
				// category gives -1, whose bits are all set, so it also picks icon__id; for
				// example flags 0x801 picks icon__id, flags 0x001 picks icon.
				int flags = getFlagsForCat(categoryId);

				if (cursor == null || cursor.getCount() == 0) {
					LogSelviFen.d(TAG, "nothing found there so to check there");
				} else {
					// The array is sized from the row count and filled with a do-while after
					// moveToFirst, so the first row is not skipped.
					poi = new POI[cursor.getCount()];
					index = 0;
					cursor.moveToFirst();
					do {
						// In cipher mode latitude and longitude are read as strings for
						// geo_decipher, and name, address and image are decoded with cipher_it
						// keyed by the row's _id; priority and the icon column are stored plain.
						if (cypher.doCycpher) {
							poi[index] = new POI(cursor.getLong(cursor.getColumnIndex("_id")), cypher.geo_decipher(cursor.getString(cursor
									.getColumnIndex("latitude"))), cypher.geo_decipher(cursor.getString(cursor.getColumnIndex("longitude"))),
									cursor.getFloat(cursor.getColumnIndex("priority")), cypher.cipher_it(cursor.getString(cursor
											.getColumnIndex("name")), cursor.getLong(cursor.getColumnIndex("_id")), true),
									cypher.cipher_it(cursor.getString(cursor.getColumnIndex("address")), cursor.getLong(cursor
											.getColumnIndex("_id")), true), cursor.getString(((flags & 0x800) == 0) ? cursor
											.getColumnIndex("icon") : cursor.getColumnIndex("icon__id")), cypher.cipher_it(cursor.getString(cursor
											.getColumnIndex("image")), cursor.getLong(cursor.getColumnIndex("_id")), true));
						} else {
							poi[index] = new POI(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getDouble(cursor.getColumnIndex("latitude")),
									cursor.getDouble(cursor.getColumnIndex("longitude")), cursor.getFloat(cursor.getColumnIndex("priority")),
									cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("address")),
									cursor.getString(((flags & 0x800) == 0) ? cursor.getColumnIndex("icon") : cursor
											.getColumnIndex("icon__id")), cursor.getString(cursor.getColumnIndex("image")));
						}
						LogSelviFen.d("", "query get  " + "returning poi.ID " + cursor.getLong(cursor.getColumnIndex("_id")) + "  poi.address "
								+ cursor.getString(cursor.getColumnIndex("address")) + " poi.icon  "
								+ cursor.getString(((flags & 0x800) == 0) ? cursor.getColumnIndex("icon") : cursor
										.getColumnIndex("icon__id")) + " poi.longitude  "
								+ cursor.getDouble(cursor.getColumnIndex("longitude")) + " poi.latitude  "
								+ cursor.getDouble(cursor.getColumnIndex("latitude")) + " poi.name " + cursor.getString(cursor.getColumnIndex("name"))
								+ " poi.image " + cursor.getString(cursor.getColumnIndex("image")));
						index++;
					} while (cursor.moveToNext());
				}
			} catch (SQLException e) {
				ErrorReporter.GetInstance().report(e, TAG);
				LogSelviFen.w(TAG, "", e);
			} finally {
				if (cursor != null)
					cursor.close();
			}

			// For category 0 with a custom category configured, the custom POIs are appended after
			// the bounding-box results, so the returned array can be longer than limit.
			if (categoryId == 0 && APP_CONSTANTS.CUSTOM_ID != 0) {
				POI[] custom = getCustomForEverythingCat(latlong, 30);
				if (custom != null && custom.length > 0) {
					out = new POI[poi.length + custom.length];
				} else {
					out = new POI[poi.length];
				}

				index = 0;
				for (POI p : poi) {
					out[index] = p;
					index++;
				}
				for (POI p : custom) {
					out[index] = p;
					index++;
				}

			} else {
				// Copies the results into out so that every non-voucher path returns through the
				// same variable.
				out = new POI[poi.length];
				index = 0;
				for (POI p : poi) {
					out[index] = p;
					index++;
				}

			}
		}
		return out;

	}

	/**
	 * Returns the flags of one category, or -1 when the id has no row. The debug line logs the
	 * same flags column.
	 */
	private int getFlagsForCat(Long categoryId) {
		Cursor cursor;
		int out = -1;
		String sql = "select flags from cat where _id = " + categoryId;
		cursor = db.rawQuery(sql, null);
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			out = cursor.getInt(0);
			LogSelviFen.d(TAG, "Nb poi:" + cursor.getLong(0));
		}
		if (cursor != null)
			cursor.close();
		return out;
	}

	/**
	 * Returns every POI of the custom category APP_CONSTANTS.CUSTOM_ID inside the same [min lon,
	 * max lon, min lat, max lat] box as get(), ordered by priority. It first reads custom_title
	 * from app_settings.json, only logging when that key is missing, and counts poi rows for the
	 * debug log.
	 */
	public POI[] getCustomForEverythingCat(Double[] latlong, int limit) {
		POI[] poi = new POI[0];

		JSONFormatter json = new JSONFormatter();
		JSONObject menu = json.JSONObjectify("app_settings.json", SelviFenApplication.getAppContext());
		try {
			menu.getString("custom_title");
		} catch (JSONException e) {
			Log.e(this.getClass().getSimpleName(), "MENU JSON object failed");
			e.printStackTrace();
		}

		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select count(name) from poi;", null);
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				LogSelviFen.d(TAG, "Nb poi:" + cursor.getLong(0));
			}
			if (cursor != null)
				cursor.close();

			long timeStart = System.currentTimeMillis();
			String query = "select p._id, p.name , p.latitude, p.longitude,p.priority,p.address, p.icon ,p.image,c.icon__id,c.flags ";
			query += " from poi as p ";
			query += " inner join poicat as pc on p._id = pc.poi__id ";
			query += " inner join cat as c on c._id = pc.cat__id ";
			// Each bound is enciphered only in cipher mode, so it can be compared with the stored
			// coordinate form in both modes.
			query += " where longitude >  '" + (cypher.doCycpher ? cypher.geo_cipher(latlong[0]) : latlong[0]) + "' ";
			query += " and longitude < '" + (cypher.doCycpher ? cypher.geo_cipher(latlong[1]) : latlong[1]) + "' ";
			query += " and latitude > '" + (cypher.doCycpher ? cypher.geo_cipher(latlong[2]) : latlong[2]) + "' ";
			query += " and latitude < '" + (cypher.doCycpher ? cypher.geo_cipher(latlong[3]) : latlong[3]) + "' ";
			query += " and c._id = " + APP_CONSTANTS.CUSTOM_ID;

			query += " order by priority ";
			query += ";";
			cursor = db.rawQuery(query, null);

			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, " custom Time spent:" + (timeEnd - timeStart) + " " + cursor.getCount());
			if (cursor == null || cursor.getCount() == 0) {
				LogSelviFen.d(TAG, " custom nothing found there so to check there");
			} else {
				poi = new POI[cursor.getCount()];
				// The custom category 116 gets its own icon rule: in cipher mode a flags value of
				// exactly 2048 selects the poi's icon and any other value selects the category's
				// icon__id, while in plain mode the icon is the fixed string "69".
				if (APP_CONSTANTS.CUSTOM_ID == 116) {
					int index = 0;

					// A fresh cursor sits before the first row, so moveToNext alone visits every
					// row, starting with the first.
					while (cursor.moveToNext()) {
						int flags = cursor.getInt(cursor.getColumnIndex("flags"));
						if (cypher.doCycpher) {
							poi[index] = new POI(cursor.getLong(cursor.getColumnIndex("_id")), cypher.geo_decipher(cursor.getString(cursor
									.getColumnIndex("latitude"))), cypher.geo_decipher(cursor.getString(cursor.getColumnIndex("longitude"))),
									cursor.getFloat(cursor.getColumnIndex("priority")), cypher.cipher_it(cursor.getString(cursor
											.getColumnIndex("name")), cursor.getLong(cursor.getColumnIndex("_id")), true),
									cypher.cipher_it(cursor.getString(cursor.getColumnIndex("address")), cursor.getLong(cursor.getColumnIndex("_id")),
											true),
									cursor.getString((flags == 2048) ? cursor.getColumnIndex("icon") : cursor
											.getColumnIndex("icon__id")), cypher.cipher_it(cursor.getString(cursor.getColumnIndex("image")),
											cursor.getLong(cursor.getColumnIndex("_id")), true));
						} else {
							poi[index] = new POI(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getDouble(cursor.getColumnIndex("latitude")),
									cursor.getDouble(cursor.getColumnIndex("longitude")), cursor.getFloat(cursor.getColumnIndex("priority")),
									cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("address")), "69", cursor
											.getString(cursor.getColumnIndex("image")));
						}
						index++;
					}

				} else {
					int index = 0;

					// For other custom categories the poi's own icon column is used in both modes.
					while (cursor.moveToNext()) {
						if (cypher.doCycpher) {
							poi[index] = new POI(cursor.getLong(cursor.getColumnIndex("_id")), cypher.geo_decipher(cursor.getString(cursor
									.getColumnIndex("latitude"))), cypher.geo_decipher(cursor.getString(cursor.getColumnIndex("longitude"))),
									cursor.getFloat(cursor.getColumnIndex("priority")), cypher.cipher_it(cursor.getString(cursor
											.getColumnIndex("name")), cursor.getLong(cursor.getColumnIndex("_id")), true),
									cypher.cipher_it(cursor.getString(cursor.getColumnIndex("address")), cursor.getLong(cursor.getColumnIndex("_id")),
											true), cursor.getString(cursor.getColumnIndex("icon")), cypher.cipher_it(cursor.getString(cursor
											.getColumnIndex("image")), cursor.getLong(cursor.getColumnIndex("_id")), true));
						} else {
							poi[index] = new POI(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getDouble(cursor.getColumnIndex("latitude")),
									cursor.getDouble(cursor.getColumnIndex("longitude")), cursor.getFloat(cursor.getColumnIndex("priority")),
									cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("address")),
									cursor.getString(cursor.getColumnIndex("icon")), cursor.getString(cursor.getColumnIndex("image")));
						}
						index++;
					}
				}

			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return poi;
	}

	/**
	 * Builds the category clause for "everything": the leaf clause of every menu category joined
	 * with OR. For example two menu categories with leaves {7, 9} and {12} give "  ( c._id = 7  OR
	 * c._id = 9 ) " and "  ( c._id = 12 ) ", which after the parentheses are stripped and one
	 * outer pair is added become "(   c._id = 7  OR  c._id = 9   OR   c._id = 12  )".
	 */
	private String getEverything() {
		Cursor cursor;
		String queryIds = "";
		String query = "select c._id from cat as c where c.flags & " + DatabaseFlags.SHOW_ON_MENU.getValue() + ";";
		cursor = db.rawQuery(query, null);
		int i = 0;
		String[] parentCats = new String[cursor.getCount()];
		while (cursor != null && cursor.moveToNext()) {
			parentCats[i] = cursor.getString(0);
			i++;
		}
		i = 0;
		for (String cat : parentCats) {
			Log.i("", "CAT to test = " + cat);

			queryIds += (i > 0) ? " OR " + getListleavesIDQueryPart(Long.parseLong(cat)) : getListleavesIDQueryPart(Long.parseLong(cat));
			i++;
		}
		// Inner parentheses are removed so the joined parts form one flat OR list; that is sound
		// here because the parts contain only OR terms.
		queryIds = queryIds.replaceAll("[()]+", "");
		Log.i("", "CAT query  = " + queryIds);

		return "(" + queryIds + ")";
	}

	/**
	 * Returns an SQL fragment "  ( c._id = a  OR  c._id = b ) " listing the leaf categories under
	 * categoryID. The tree is built by sweeping the category list repeatedly, attaching a row once
	 * its parent is already in the tree and removing it, until the list is empty; for example rows
	 * 5 (parent 0), 7 (parent 5) and 9 (parent 5) attach in that order and the leaves of 5 are 7
	 * and 9.
	 */
	private String getListleavesIDQueryPart(long categoryID) {
		StringBuilder result = new StringBuilder();
		Categories cats = getCategoriesListOrderByParents();
		if (cats != null) {
			Category categoryTree = new Category(0, 1, "parent", 0);
			int i = 0;
			// Every category's parent chain has to reach the root id 0; a row whose parent never
			// enters the tree keeps this loop sweeping without end.
			while (cats.size() != 0) {
				LogSelviFen.d(TAG, "CATS " + cats.get(i) + "");
				// Rows whose parent is not in the tree yet are skipped for this sweep; ordering by
				// parent__id ascending lets most rows attach on the first pass.
				int parent_id = Integer.valueOf(cats.get(i).get("parent__id").toString());
				Category parent = categoryTree.get(parent_id);
				LogSelviFen.d(TAG, "CATS query get LEAVES parent id = " + parent_id);
				if (parent != null) {
					Category newCat = new Category(Integer.valueOf(cats.get(i).get(Table_category.ID).toString()), Integer.valueOf(cats.get(i).get(
							"icon__id").toString()), cats.get(i).get("display").toString(), 0);
					parent.addChild(parent_id, newCat);
					cats.remove(i);
				} else {
					i++;
				}
				// Wrapping i back to 0 starts a new sweep over the rows still waiting, and also
				// keeps i in range after a removal shrinks the list.
				if (i >= cats.size()) {
					i = 0;
				}
			}

			categoryTree.print("");

			ArrayList<Category> lastChildrenFound = categoryTree.getListLastChildrenFrom(new ArrayList<Category>(), categoryID);
			// A category not found in the tree gives an empty fragment, without the menu-flag
			// clause added for id 0 below.
			if (lastChildrenFound == null) {
				LogSelviFen.d(TAG, "CATS found in tree nothingnnn");

				return "";
			} else if (lastChildrenFound.size() != 0) {
				result.append("  (");

				// For the root id 0 the custom category is added to the OR list ahead of the
				// leaves.
				if (categoryID == 0) {
					result.append(" c._id = " + APP_CONSTANTS.CUSTOM_ID + " OR ");
				}

				int counter = 0;
				for (Category cat : lastChildrenFound) {

					LogSelviFen.d(TAG, "found in tree " + cat.name + " :: " + cat._id);
					result.append(" c._id = ").append(cat._id).append(" ");
					if (counter + 1 < lastChildrenFound.size())
						result.append(" OR ");
					counter++;
				}

				result.append(") ");
			}

		}

		// For id 0 the fragment also requires the menu flag on the category.
		if (categoryID == 0)
			result.append(" and (c.flags & " + DatabaseFlags.SHOW_ON_MENU.getValue() + ")  ");

		return result.toString();
	}

	private String getListleavesIDQueryPartTristan(long categoryID) {

		String query = "SELECT _id FROM " + Table_category.TABLE_NAME + " WHERE ";

		return query;
	}

	// Trying to get a the list of least child categories

	public ArrayList<Category> getListleavesQueryPart(long categoryID) {

		// Builds the same category tree in a single pass instead of sweeping, attaching each row
		// to its parent and logging whether addChild accepted it, then returns the leaves under
		// categoryID; rows that are not accepted are not retried.
		Categories cats = getCategoriesListOrderByParents();
		if (cats != null) {
			Category categoryTree = new Category(0, 1, "parent", 0);

			for (int i = 0; i < cats.size(); i++) {
				Category newCat = new Category(Integer.valueOf(cats.get(i).get(Table_category.ID).toString()), Integer.valueOf(cats.get(i).get("icon__id")
						.toString()), cats.get(i).get("display").toString(), 0);
				boolean res = categoryTree.addChild(Integer.valueOf(cats.get(i).get("parent__id").toString()), newCat);
				LogSelviFen.d(TAG, "add child:" + res);
			}

			categoryTree.print("");

			return categoryTree.getListLastChildrenFrom(new ArrayList<Category>(), categoryID);
		} else {
			return null;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// CATEGORIES LIST:
	// ////////////////////////////////////////////////////////////////////////////
	public ArrayList<Category> getCategories(Context c) {
		// Returns the menu categories with their localized full name. English maps to the
		// unsuffixed column, so "_en" reads display_full while another suffix reads display_full
		// plus that suffix; a suffix with no matching column makes rawQuery throw, which is
		// reported, and the list comes back empty.
		String locale = Translator.getLanguageSuffix(c);
		if (locale.equalsIgnoreCase("_en")) {
			locale = "";
		}

		Cursor cursor = null;
		ArrayList<Category> categories = new ArrayList<Category>();
		try {
			String sql = "select c._id, c.icon__id, c.display_full" + locale + ",c.flags ";
			sql += " from cat as c  ";
			sql += " where (c.flags & " + DatabaseFlags.SHOW_ON_MENU.getValue() + ") ;";

			cursor = db.rawQuery(sql, null);
			while (cursor != null && cursor.moveToNext()) {
				// The trailing 0 is passed as the Category's parent for every menu entry.
				categories.add(new Category((int) cursor.getLong(0), cursor.getInt(1), cursor.getString(2), 0));
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}

	/**
	 * Returns categories whose flags contain the FACILITY bit, with their unlocalized full name.
	 */
	public ArrayList<Category> getFacilities() {

		Cursor cursor = null;
		ArrayList<Category> facilities = new ArrayList<Category>();
		try {
			String sql = "select c._id, c.icon__id, c.display_full,c.flags  from cat as c ";
			sql += " where (c.flags & " + DatabaseFlags.FACILITY.getValue() + ") ;";

			long timeStart = System.currentTimeMillis();
			cursor = db.rawQuery(sql, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				LogSelviFen.d(TAG, "id retrie:" + cursor.getLong(0) + ",parent:" + cursor.getLong(3));
				facilities.add(new Category((int) cursor.getLong(0), cursor.getInt(1), cursor.getString(2), 0));
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return facilities;
	}

	/**
	 * Loads the full detail of one poi, joined to its categories, from the first row returned;
	 * with several category links the row SQLite returns first decides the major name, custom
	 * value and category id. Values are read as stored, without deciphering, and details falls
	 * back to details_en when the localized column is null.
	 */
	public POI getPOIInformation(Context c, long id) {
		String locale = Translator.getLanguageSuffix(c);
		Cursor cursor = null;
		POI poi = null;
		try {
			String query = "";
			query += "select p._id,latitude,longitude,priority,address,name,contact,hours,fees,";
			query += "ifnull(details" + locale + ", details_en) as details,directions,comment,website,";
			query += "rating,status,p.icon,c.display_full,c.custom,c._id,p.image ";
			query += " from poi as p  ";
			query += " inner join poicat as pc on p._id = pc.poi__id  ";
			query += " inner join cat as c on c._id = pc.cat__id ";
			query += " where p._id  = " + id + " ;";
			long timeStart = System.currentTimeMillis();
			cursor = db.rawQuery(query, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			// moveToFirst returns false on an empty cursor, so an unknown id returns null.
			if (cursor == null || !cursor.moveToFirst()) {
				LogSelviFen.d(TAG, "nothing found there so to check there");
			} else {
				poi = new POI(id, false);

				poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
				poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
				poi.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				poi.setName(cursor.getString(cursor.getColumnIndex("name")));
				poi.setContact(cursor.getString(cursor.getColumnIndex("contact")));
				poi.setHours(cursor.getString(cursor.getColumnIndex("hours")));
				poi.setFees(cursor.getString(cursor.getColumnIndex("fees")));
				poi.setDetails(cursor.getString(cursor.getColumnIndex("details")));
				poi.setDirections(cursor.getString(cursor.getColumnIndex("directions")));
				poi.setComment(cursor.getString(cursor.getColumnIndex("comment")));
				poi.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
				poi.setRating(cursor.getString(cursor.getColumnIndex("rating")));
				poi.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				poi.setImage(cursor.getString(cursor.getColumnIndex("image")));
				poi.setPriority(cursor.getFloat(cursor.getColumnIndex("priority")));

				poi.setMajor(cursor.getString(cursor.getColumnIndex("display_full")));
				poi.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
				poi.setCustom(cursor.getString(cursor.getColumnIndex("c.custom")));
				poi.setCat(cursor.getLong(cursor.getColumnIndex("c._id")));
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return poi;
	}

	/**
	 * Same lookup as the two-argument version, but it also reads show_booking_link and, in cipher
	 * mode, deciphers coordinates and each text field with the poi's _id. c._id is aliased to
	 * catId so it does not collide with p._id in the cursor.
	 */
	public POI getPOIInformation(Context c, long id, long parent_id) {
		String locale = Translator.getLanguageSuffix(c);
		Cursor cursor = null;
		POI poi = null;
		try {
			String query = "";
			query += "select p._id,latitude,longitude,priority,address,name,contact,hours,fees,";
			query += "ifnull(details" + locale + ", details_en) as details,directions,";
			query += "comment,website,rating,status,p.icon,c.display_full,c.custom,c._id as catId,image, p.show_booking_link ";
			query += " from poi as p  ";
			query += " inner join poicat as pc on p._id = pc.poi__id  ";
			query += " inner join cat as c on c._id = pc.cat__id ";
			query += " where p._id  = " + id + " ;";
			long timeStart = System.currentTimeMillis();
			cursor = db.rawQuery(query, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			if (cursor == null || !cursor.moveToFirst()) {
				LogSelviFen.d(TAG, "nothing found there so to check there");
			} else {

				long currentPoiId = cursor.getLong(cursor.getColumnIndex("_id"));

				poi = new POI(currentPoiId, false);
				poi.setPriority(cursor.getFloat(cursor.getColumnIndex("priority")));
				poi.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
				poi.setMajor(cursor.getString(cursor.getColumnIndex("display_full")));

				poi.setCustom(cursor.getString(cursor.getColumnIndex("custom")));
				poi.setCat(cursor.getLong(cursor.getColumnIndex("catId")));

				poi.setHasBookingLink(cursor.getInt(cursor.getColumnIndex("show_booking_link")) != 0);

				// Coordinates are read as strings because the enciphered form is text; the plain
				// branch reads them as doubles.
				if (cypher.doCycpher) {
					poi.setLatitude(cypher.geo_decipher("" + cursor.getString(cursor.getColumnIndex("latitude"))));
					poi.setLongitude(cypher.geo_decipher("" + cursor.getString(cursor.getColumnIndex("longitude"))));
					poi.setAddress(cypher.cipher_it(cursor.getString(cursor.getColumnIndex("address")), currentPoiId, true));
					poi.setName(cypher.cipher_it(cursor.getString(cursor.getColumnIndex("name")), currentPoiId, true));
					poi.setContact(cypher.cipher_it(cursor.getString(cursor.getColumnIndex("contact")), currentPoiId, true));
					poi.setHours(cypher.cipher_it(cursor.getString(cursor.getColumnIndex("hours")), currentPoiId, true));
					poi.setFees(cypher.cipher_it(cursor.getString(cursor.getColumnIndex("fees")), currentPoiId, true));
					poi.setDetails(cypher.cipher_it(cursor.getString(cursor.getColumnIndex("details")), currentPoiId, true));
					poi.setDirections(cypher.cipher_it(cursor.getString(cursor.getColumnIndex("directions")), currentPoiId, true));
					poi.setComment(cypher.cipher_it(cursor.getString(cursor.getColumnIndex("comment")), currentPoiId, true));
					poi.setWebsite(cypher.cipher_it(cursor.getString(cursor.getColumnIndex("website")), currentPoiId, true));
					poi.setRating(cypher.cipher_it(cursor.getString(cursor.getColumnIndex("rating")), currentPoiId, true));
					poi.setStatus(cypher.cipher_it(cursor.getString(cursor.getColumnIndex("status")), currentPoiId, true));
					poi.setImage(cypher.cipher_it(cursor.getString(cursor.getColumnIndex("image")), currentPoiId, true));
				} else {
					poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
					poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
					poi.setAddress(cursor.getString(cursor.getColumnIndex("address")));
					poi.setName(cursor.getString(cursor.getColumnIndex("name")));
					poi.setContact(cursor.getString(cursor.getColumnIndex("contact")));
					poi.setHours(cursor.getString(cursor.getColumnIndex("hours")));
					poi.setFees(cursor.getString(cursor.getColumnIndex("fees")));
					poi.setDetails(cursor.getString(cursor.getColumnIndex("details")));
					poi.setDirections(cursor.getString(cursor.getColumnIndex("directions")));
					poi.setComment(cursor.getString(cursor.getColumnIndex("comment")));
					poi.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
					poi.setRating(cursor.getString(cursor.getColumnIndex("rating")));
					poi.setStatus(cursor.getString(cursor.getColumnIndex("status")));
					poi.setImage(cursor.getString(cursor.getColumnIndex("image")));
				}
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return poi;
	}

	/**
	 * Reads one poi without joining categories, so it also works for a poi that has no poicat
	 * rows. In cipher mode only the coordinates, address and name are deciphered; the other text
	 * columns are returned as stored.
	 */
	public POI getPOIInformationForDeal(Context c, long id) {
		String locale = Translator.getLanguageSuffix(c);
		Cursor cursor = null;
		POI poi = null;
		try {
			String query = "";
			query += "select p._id,latitude,longitude,priority,address,name,contact,hours,fees,";
			query += "ifnull(details" + locale + ", details_en) as details,directions,";
			query += "comment,website,rating,status,p.icon, p.show_booking_link ";
			query += " from poi as p ";
			query += "where p._id  = " + id + " ;";
			Log.d(TAG, " DATAMANAGEr QUERY deal " + query);
			long timeStart = System.currentTimeMillis();
			cursor = db.rawQuery(query, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			if (cursor == null || !cursor.moveToFirst()) {
				LogSelviFen.d(TAG, "nothing found there so to check there");
			} else {
				poi = new POI(cursor.getLong(cursor.getColumnIndex("_id")), false);

				poi.setLatitude(cypher.doCycpher ? cypher.geo_decipher(cursor.getString(cursor.getColumnIndex("latitude"))) : cursor.getDouble(cursor.getColumnIndex("latitude")));
				poi.setLongitude(cypher.doCycpher ? cypher.geo_decipher(cursor.getString(cursor.getColumnIndex("longitude"))) : cursor.getDouble(cursor.getColumnIndex("longitude")));
				poi.setPriority(cursor.getFloat(cursor.getColumnIndex("priority")));
				// The cipher key is the id just read from the row, the same id used when the row
				// was written.
				poi.setAddress(cypher.doCycpher ? cypher.cipher_it(cursor.getString(cursor.getColumnIndex("address")), poi.getID(), true) : cursor.getString(cursor.getColumnIndex("address")));
				poi.setName(cypher.doCycpher ? cypher.cipher_it(cursor.getString(cursor.getColumnIndex("name")), poi.getID(), true) : cursor.getString(cursor.getColumnIndex("name")));
				poi.setContact(cursor.getString(cursor.getColumnIndex("contact")));
				poi.setHours(cursor.getString(cursor.getColumnIndex("hours")));
				poi.setFees(cursor.getString(cursor.getColumnIndex("fees")));
				poi.setDetails(cursor.getString(cursor.getColumnIndex("details")));
				poi.setDirections(cursor.getString(cursor.getColumnIndex("directions")));
				poi.setComment(cursor.getString(cursor.getColumnIndex("comment")));
				poi.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
				poi.setRating(cursor.getString(cursor.getColumnIndex("rating")));
				poi.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				poi.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
				poi.setHasBookingLink(cursor.getInt(cursor.getColumnIndex("show_booking_link")) != 0);
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return poi;
	}

	/**
	 * Returns {latitude, longitude} as stored, without deciphering; an unknown id leaves {0.0,
	 * 0.0}.
	 */
	public double[] getPOILatLon(long id) {
		Cursor cursor = null;
		double[] coords = new double[2];
		try {
			String query = "";
			query += "select latitude,longitude ";
			query += "from poi as p ";
			query += "where p._id  = " + id + " ;";
			Log.d(TAG, " DATAMANAGEr  getPOILatLon " + query);
			cursor = db.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				coords[0] = cursor.getDouble(cursor.getColumnIndex("latitude"));
				coords[1] = cursor.getDouble(cursor.getColumnIndex("longitude"));
			}
		} catch (SQLException e) {
			Log.d(TAG, " DATAMANAGEr  getPOILatLon error" + e.getMessage());
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return coords;
	}

	/**
	 * True when at least one category linked to the poi has flag bit 512 set. Only the first query
	 * is executed.
	 */
	public boolean canAddInformation(Context c, long id) {
		Cursor cursor = null;
		try {
			String query = "";
			query += "select c.flags ";
			query += " from poi as p  ";
			query += " inner join poicat as pc on p._id = pc.poi__id  ";
			query += " inner join cat as c on c._id = pc.cat__id ";
			query += " where p._id = " + id + " and c.flags & 512;";

			String addInfoQuery = "";
			addInfoQuery += "select c.add_info ";
			addInfoQuery += " from poi as p  ";
			addInfoQuery += " inner join poicat as pc on p._id = pc.poi__id  ";
			addInfoQuery += " inner join cat as c on c._id = pc.cat__id ";
			addInfoQuery += " where p._id = " + id + " and major is 1;";

			cursor = db.rawQuery(query, null);
			if (cursor == null) {
				return false;
			}
			return cursor.moveToNext();
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return false;
	}

	/**
	 * Returns "display_full:subtitle" for a category, for example "Parks:Free", or just the
	 * display name when the subtitle is empty, and "" when the id has no row.
	 */
	public String getCategoryName(Context c, long catid) {
		Cursor cursor = null;
		String res = "";
		try {
			String query = "select display_full, subtitle from cat ";
			query += " where _id = " + catid  + ";";

			cursor = db.rawQuery(query, null);
			while (cursor!= null && cursor.moveToNext()) {
				res = cursor.getString(0);
				String sub = cursor.getString(1);
				if (sub.length()> 0){
					res+= ":"+sub;
				}
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return res;
	}

	/**
	 * Returns the poi's distinct categories with localized names, major link first because major
	 * is sorted descending; the last argument marks the entry whose major value is 1.
	 */
	public Categories getPOICategories(Context c, long id) {
		String locale = Translator.getLanguageSuffix(c);
		if (locale.equalsIgnoreCase("_en")) {
			locale = "";
		}

		Cursor cursor = null;
		Categories categories = new Categories(c);
		try {
			String query = "select distinct c._id, c.icon__id, c.display_full" + locale + ", pc.major ";
			query += " from poi as p  ";
			query += " inner join poicat as pc on p._id = pc.poi__id  ";
			query += " inner join cat as c on c._id = pc.cat__id ";
			query += " where p._id = " + id + "  order by pc.major DESC;";
			long timeStart = System.currentTimeMillis();
			cursor = db.rawQuery(query, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				categories.add(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3) == 1);
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}

	/**
	 * Returns every category with its parent id, ordered by parent__id ascending; both tree
	 * builders depend on that order to attach parents before children.
	 */
	public Categories getCategoriesListOrderByParents() {
		Cursor cursor = null;
		Categories categories = new Categories(SelviFenApplication.getAppContext());
		try {
			String query = "select c._id, c.icon__id, c.display_full, c.parent__id ";
			query += " from cat as c  ";
			query += "order by c.parent__id ASC;";

			long timeStart = System.currentTimeMillis();
			cursor = db.rawQuery(query, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				LogSelviFen.d(TAG, "id retrie:" + cursor.getLong(0) + ",parent:" + cursor.getLong(3));
				categories.add(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getLong(3));
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}

	/**
	 * Looks up the parent of category id (-1 when absent), then returns one entry per poi linked
	 * to that category, each carrying the category id, the poi's icon read as an int, the category
	 * name and the parent.
	 */
	public ArrayList<Category> getCategoriesListOrderByParents(int id) {
		LogSelviFen.d(TAG, "getCategoriesListOrderByParents " + id);
		Cursor cursor = null;
		int parentId = -1;
		String sqlParent = "select parent__id from " + Table.CATEGORY.getName() + " where " + Table_category.ID + " = " + id;
		Cursor cursorParent = db.rawQuery(sqlParent, null);
		while (cursorParent != null && cursorParent.moveToNext()) {
			parentId = cursorParent.getInt(0);
		}
		LogSelviFen.d(TAG, "query get " + parentId);
		String sql = "";
		sql += "SELECT ";
		sql += "c._id, ";
		sql += "p.icon,";
		sql += "c.display_full,";
		sql += "c.parent__id ";
		sql += "FROM ";

		// Join between poi and poicat
		sql += "poi AS p INNER JOIN ";
		sql += "poicat AS pc ON ";
		sql += "p._id = pc.poi__id";

		// Join between cat and poicat
		sql += " INNER JOIN ";
		sql += "cat AS c ON ";
		sql += "c._id = ";
		sql += "pc.cat__id";

		// Now the conditions

		sql += "  where ";
		sql += "c.parent__id = " + parentId;

		sql += "  and ";
		sql += "pc.cat__id = " + id;

		sql += ";";

		ArrayList<Category> categories = new ArrayList<Category>();
		try {
			long timeStart = System.currentTimeMillis();
			cursor = db.rawQuery(sql, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				LogSelviFen.d(TAG, " MORGAN id retrie:" + cursor.getLong(0) + ",parent:" + cursor.getLong(3));
				categories.add(new Category((int) cursor.getLong(0), cursor.getInt(1), cursor.getString(2), (int) cursor.getLong(3)));
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}

	/**
	 * Lists all categories ordered by priority_list, highest first, then by parent. A non-null
	 * search is bound as a LIKE parameter wrapped in % signs, so "park" matches "Car parks".
	 */
	public ArrayList<Category> getCategoriesListOrderByPriorityList(Context c, String search) {
		Cursor cursor = null;

		ArrayList<Category> categories = new ArrayList<Category>();
		try {
			String query = "select c._id, c.icon__id, c.display_full, c.parent__id ";
			query += " from cat as c ";
			query += ((search != null) ? " where c.display_full like ? " : "");
			query += " order by c.priority_list DESC, c.parent__id ASC;";
			long timeStart = System.currentTimeMillis();
			cursor = db.rawQuery(query, (search != null) ? new String[] { "%" + search + "%" } : null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				LogSelviFen.d(TAG, "id:" + cursor.getLong(0) + ",parent:" + cursor.getLong(3));
				categories.add(new Category(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3)));
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}

	/**
	 * Returns the menu categories with localized name and subtitle, ordered by coef descending;
	 * hasSelectedCategory adds one to coef each time a category is chosen, so the most chosen come
	 * first.
	 */
	public Categories getCategoryListReskin(Context c) {
		Cursor cursor = null;
		Categories categories = new Categories(c);

		String locale = Translator.getLanguageSuffix(c);

		if (locale.equalsIgnoreCase("_en")) {
			locale = "";
		}
		try {
			String query = "select c._id, c.icon__id, c.display_full" + locale + ",c.subtitle" + locale + ",c.coef";
			query += " from cat as c";
			query += " where c.flags & " + DatabaseFlags.SHOW_ON_MENU.getValue();
			query += " order by c.coef DESC;";

			cursor = db.rawQuery(query, null);

			while (cursor != null && cursor.moveToNext()) {
				categories.add(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getFloat(4));

			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// CATEGORIES LIST:
	// ////////////////////////////////////////////////////////////////////////////
	public Categories getCategoryList(Context c, int nbTopCategories, boolean isMenu) {
		// Delegates with a null search.
		return getCategoryList(c, nbTopCategories, null, isMenu);
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// CATEGORIES LIST:
	// ////////////////////////////////////////////////////////////////////////////
	public Categories getCategoryList(Context c, int nbTopCategories, String search, boolean isMenu) {
		// Reads the menu categories, leaving out any whose name is "Hostel" in any letter case.
		// The query does not depend on nbTopCategories, search or isMenu, and the transaction is
		// marked successful and ended in the finally block whether or not the read threw.
		Cursor cursor = null;
		Categories categories = new Categories(c);

		try {
			beginTransaction(db);
			long timeStart = System.currentTimeMillis();
			String query = "select c._id, c.icon__id, c.display_full ";
			query += " from cat as c";
			query += " where c.flags & " + DatabaseFlags.SHOW_ON_MENU.getValue() + " ;";

			cursor = db.rawQuery(query, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				if (!cursor.getString(2).equalsIgnoreCase("Hostel")) {
					categories.add(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), false);
				}
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.setTransactionSuccessful();
			db.endTransaction();
			dbInUse = false;
		}
		return categories;
	}

	public Categories getCategoryListYHA(Context c, int nbTopCategories, String search, boolean isMenu) {
		Cursor cursor = null;
		Categories categories = new Categories(c);
		try {
			long timeStart = System.currentTimeMillis();
			String query = "select c._id, c.icon__id, c.display_full ";
			query += " from cat as c ";
			query += (search != null) ? " where c.display_full like '%" + search + "%' "
					+ (isMenu ? " and c.show_on_menu is 1 and c.display_full <> \"Hostel\" " : " and c.display_full <> \"Hostel\" ")
					: (isMenu ? " where c.show_on_menu is 1 and c.display_full <> \"Hostel\" " : "and c.display_full <> \"Hostel\" ");
			query += " order by c.coef DESC;";

			query = "select c._id, c.icon__id, c.display_full ";
			query += " from cat as c";
			query += " where c.flags & " + DatabaseFlags.CATEGORY_MAJOR.getValue() + " ;";

			// Runs the CATEGORY_MAJOR query assigned just above, and categories named "Hostel" in
			// any case are left out below.
			cursor = db.rawQuery(query, null);

			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {

				if (!cursor.getString(2).equalsIgnoreCase("Hostel")) {
					categories.add(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), false);
				}

			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}

	/**
	 * Returns categories whose flags contain the CATEGORY_OTHERS bit.
	 */
	public Categories getCategoryListMinor(Context c) {
		Cursor cursor = null;
		Categories categories = new Categories(c);

		try {
			String query = "select c._id, c.icon__id, c.display_full ";
			query += " from cat as c";
			query += " where c.flags & " + DatabaseFlags.CATEGORY_OTHERS.getValue() + " ;";

			cursor = db.rawQuery(query, null);

			while (cursor != null && cursor.moveToNext()) {
				categories.add(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), false);
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// CATEGORIES LIST:
	// ////////////////////////////////////////////////////////////////////////////
	public Categories getShowOnMenuCategoryList(Context c) {
		// "where flags" keeps every category whose flags are non-zero, whatever bits are set;
		// flags 0 drops the row, flags 4 keeps it.
		Cursor cursor = null;
		Categories categories = new Categories(c);
		try {
			long timeStart = System.currentTimeMillis();
			String query = "select _id,icon__id,display_full from cat where flags;";
			cursor = db.rawQuery(query, null);

			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				categories.add(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), false);
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}

	/**
	 * Major categories a user may pick: the CATEGORY_MAJOR bit set and the DO_NOT_SHOW bit clear,
	 * with localized names.
	 */
	public Categories getUserEditableMajorCategoryList(Context c) {
		Cursor cursor = null;
		Categories categories = new Categories(c);

		String locale = Translator.getLanguageSuffix(c);
		if (locale.equalsIgnoreCase("_en")) {
			locale = "";
		}

		String query = "select distinct c._id, c.icon__id, c.display_full" + locale + " ";
		query += " from cat as c  ";
		query += " where c.flags & " + DatabaseFlags.CATEGORY_MAJOR.getValue() + " ";
		query += " and not (c.flags & " + DatabaseFlags.DO_NOT_SHOW.getValue() + ") ;";

		try {
			long timeStart = System.currentTimeMillis();
			cursor = db.rawQuery(query, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				categories.add(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), false);
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}

	/**
	 * Minor categories a user may pick: CATEGORY_OTHERS set, DO_NOT_SHOW clear, and catIdToNotShow
	 * excluded.
	 */
	public Categories getUserEditableMinorCategoryList(Context c, int catIdToNotShow) {
		Cursor cursor = null;
		Categories categories = new Categories(c);

		String locale = Translator.getLanguageSuffix(c);
		if (locale.equalsIgnoreCase("_en")) {
			locale = "";
		}

		String query = "select distinct c._id,c.icon__id, c.display_full" + locale + " ";
		query += " from cat as c  ";
		query += "where c._id != " + catIdToNotShow + " and ";
		query += "(c.flags & " + DatabaseFlags.CATEGORY_OTHERS.getValue() + ") ";
		query += " and not (c.flags & " + DatabaseFlags.DO_NOT_SHOW.getValue() + ") ;";

		try {
			long timeStart = System.currentTimeMillis();
			cursor = db.rawQuery(query, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				categories.add(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), false);
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// CATEGORIES LIST:
	// ////////////////////////////////////////////////////////////////////////////
	public int hasSelectedCategory(long categoryID) {
		// Adds one to the category's coef and returns the new value, or -1 when the category does
		// not exist. The read and the write share one transaction so the increment is applied to
		// the value just read; coef is read as an int, so 4 becomes 5 and 2.5 becomes 3.
		int nbSeen = -1;
		beginTransaction(db);
		Cursor cursor = null;
		try {
			ContentValues values = new ContentValues();
			String sql = "select coef from " + Table.CATEGORY.getName() + " where " + Table_category.ID + " = " + categoryID + " ";

			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				nbSeen = cursor.getInt(0) + 1;
				LogSelviFen.d(TAG, "NbSeen:" + nbSeen);
				values = new ContentValues();
				values.put("coef", nbSeen);
				db.update(Table.CATEGORY.getName(), values, Table_category.ID + "=" + categoryID, null);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			db.endTransaction();
			dbInUse = false;
			if (cursor != null) {
				cursor.close();
			}
		}
		return nbSeen;
	}

	/**
	 * Queues a category change for a poi as a user_input row of type "poi" carrying poi_id,
	 * timestamp and category_others. Being static it relies on db having been opened by
	 * GetInstance, and an exception from buildContentValues propagates after the finally block
	 * rolls back.
	 */
	public static void updatePOICategories(long poi_id, long[] categories) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("poi_id", poi_id);
		jsonObject.put("timestamp", Time.getCurrentTime());

		JSONArray cats = new JSONArray();
		for (int i = 0; i < categories.length; i++) {
			cats.put(categories[i]);
		}
		jsonObject.put("category_others", cats);

		LogSelviFen.d(TAG, "add category string is " + jsonObject.toString());

		beginTransaction(db);

		try {
			ContentValues values = new UserInputDAO().buildContentValues(jsonObject, "poi");
			db.insert(Table.USER_INPUT.getName(), null, values);

			db.setTransactionSuccessful();
		} finally {

			db.endTransaction();
			dbInUse = false;
		}
	}

	/**
	 * Queues a new poi as a user_input row of type "poi"; category_others is written even when the
	 * list is empty.
	 */
	public static void addNewPOI(String name, double latitude, double longitude, long category_id, List<Integer> others) throws JSONException {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", name);
		jsonObject.put("latitude", latitude);
		jsonObject.put("longitude", longitude);
		jsonObject.put("category_others", JSONFormatter.FormatArray(others));
		jsonObject.put("category_major", category_id);
		jsonObject.put("timestamp", Time.getCurrentTime());

		Log.d(TAG, "add poi string is " + jsonObject.toString());

		beginTransaction(db);

		try {

			ContentValues values = new UserInputDAO().buildContentValues(jsonObject, "poi");
			db.insert(Table.USER_INPUT.getName(), null, values);

			db.setTransactionSuccessful();
		} finally {

			db.endTransaction();
			dbInUse = false;
		}
	}

	/**
	 * Like addNewPOI, but category_others is left out when the list is null or empty, and each
	 * additional_info entry is added afterwards; JSONObject.put replaces existing keys, so an
	 * entry named "name" or "latitude" overrides the argument.
	 */
	public static void addNewPOIVerbose(String name, double latitude, double longitude, long category_id, List<Integer> others, Map<String, String> additional_info)
			throws JSONException {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", name);
		jsonObject.put("latitude", latitude);
		jsonObject.put("longitude", longitude);
		if (others != null && others.size() > 0) {
			jsonObject.put("category_others", JSONFormatter.FormatArray(others));
		}
		jsonObject.put("category_major", category_id);
		jsonObject.put("timestamp", Time.getCurrentTime());

		for (Map.Entry<String, String> entry : additional_info.entrySet()) {
			jsonObject.put(entry.getKey(), entry.getValue());
		}

		Log.d(TAG, "add poi string is " + jsonObject.toString());

		beginTransaction(db);

		try {

			ContentValues values = new UserInputDAO().buildContentValues(jsonObject, "poi");
			long success = db.insert(Table.USER_INPUT.getName(), null, values);
			Log.d(TAG, " Insert poi string is " + jsonObject.toString() + " sucess " + success);

			db.setTransactionSuccessful();
		} finally {

			db.endTransaction();
			dbInUse = false;
		}
	}

	/**
	 * Queues a problem report with a free-text comment as a user_input row of type "problem".
	 */
	public static void reportProblem(long poi_id, String comment, String problem) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("poi_id", poi_id);
		jsonObject.put("timestamp", Time.getCurrentTime());
		jsonObject.put("comment", comment);
		jsonObject.put("problem", problem);

		LogSelviFen.d(TAG, "report problem string is " + jsonObject.toString());

		beginTransaction(db);

		try {
			ContentValues values = new UserInputDAO().buildContentValues(jsonObject, "problem");
			db.insert(Table.USER_INPUT.getName(), null, values);

			db.setTransactionSuccessful();
		} finally {

			db.endTransaction();
			dbInUse = false;
		}

	}

	/**
	 * Queues a problem report that carries a position instead of a comment.
	 */
	public static void reportProblem(long poi_id, double latitude, double longitude, String problem) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("poi_id", poi_id);
		jsonObject.put("timestamp", Time.getCurrentTime());
		jsonObject.put("latitude", latitude);
		jsonObject.put("longitude", longitude);
		jsonObject.put("problem", problem);
		LogSelviFen.d(TAG, "report problem string is " + jsonObject.toString());

		beginTransaction(db);

		try {
			ContentValues values = new UserInputDAO().buildContentValues(jsonObject, "problem");
			db.insert(Table.USER_INPUT.getName(), null, values);

			db.setTransactionSuccessful();
		} finally {

			db.endTransaction();
			dbInUse = false;
		}

	}

	/**
	 * Returns the unsent user inputs with every non-photo row first and the photo rows after them,
	 * so other inputs are returned ahead of photos.
	 */
	public List<UserInput> getUserInputs() {
		Cursor cursor = null;
		List<UserInput> inputs = new ArrayList<UserInput>();
		UserInputDAO inputDAO = new UserInputDAO();
		try {
			cursor = db.rawQuery(" SELECT * from user_input where type != ? AND isSent = ?",
					new String[] { "photo", "0" });
			while (cursor != null && cursor.moveToNext()) {
				UserInput input = inputDAO.getResultFromRow(cursor);
				inputs.add(input);
			}

			cursor = db.rawQuery("select * from " + Table.USER_INPUT.getName() + " where type = ? AND isSent = ?",
					new String[] { "photo", "0" });
			while (cursor != null && cursor.moveToNext()) {
				UserInput input = inputDAO.getResultFromRow(cursor);
				inputs.add(input);
			}
		} catch (SQLException e) {

			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return inputs;
	}

	/**
	 * Sets isSent = 1 on each given input by its id in one transaction. An exception from an
	 * update propagates after the finally block rolls back, leaving all of them unsent.
	 */
	public void markInputsAsSent(List<UserInput> inputs) {
		beginTransaction(db);

		try {
			ContentValues values = new ContentValues();
			for (UserInput input : inputs) {
				// Mark is as sent
				values.put("isSent", 1);
				db.update(Table.USER_INPUT.getName(), values, "_id = ?", new String[] { String.valueOf(input.getId()) });
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			dbInUse = false;
		}

	}

	/**
	 * Deletes every user_input row already marked as sent and returns how many were removed.
	 */
	public int clearSentUserInputs() {
		Cursor cursor = null;
		int nb_deleted = 0;
		try {
			nb_deleted = db.delete(Table.USER_INPUT.getName(), "isSent = ?", new String[] { String.valueOf(1) });

		} catch (SQLException e) {

			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return nb_deleted;
	}

	/**
	 * Counts pois whose favorite column is 1; 0 when none or on error.
	 */
	public int getNbFavorites() {
		Cursor cursor = null;
		int nb = 0;
		try {
			String query = "select count(favorite) from poi where favorite is 1;";
			cursor = db.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				nb = cursor.getInt(0);
			}
		} catch (SQLException e) {

			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return nb;
	}

	/**
	 * Stored as 1 or 0, matching the "favorite is 1" count in getNbFavorites.
	 */
	public void setAsFavorite(long poi_id, boolean isFavorite) {
		// The poi id is concatenated into the where clause; an unknown id updates nothing and
		// still commits.
		beginTransaction(db);

		try {
			ContentValues values = new ContentValues();
			values.put("favorite", (isFavorite) ? 1 : 0);
			db.update(Table.POI.getName(), values, "_id = " + poi_id, null);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			dbInUse = false;
		}

	}

	/**
	 * Combines latitude and longitude differences, each scaled by about 111.11 per degree, with
	 * longitude shrunk by cos(lat1). For (0,0) to (-1,0): lat part 111.11, lon part 0, sum
	 * 2*111.11 = 222.22, result sqrt(222.22) ≈ 14.91; a negative sum gives NaN from Math.sqrt.
	 */
	private double getDistance(double lat1, double lon1, double lat2, double lon2) {

		double cos = Math.cos(Math.toRadians(lat1));
		double lat_metres_diff = (lat1 - lat2) * 111.11;
		double long_metres_diff = (lon1 - lon2) * (111.111 * cos);

		double total_dist = (2 * lat_metres_diff) + (2 * long_metres_diff);

		return Math.sqrt(total_dist);
	}

	/**
	 * Counts distinct coordinate pairs of the category's leaf POIs within radius metres of (lat1,
	 * lon1). latdiff is radius/111111 degrees and londiff multiplies it by the cosine of lat1
	 * (dividing by 57.2957… converts degrees to radians): radius 500 at latitude 60 gives latdiff
	 * ≈ 0.0045 and londiff ≈ 0.00225.
	 */
	private int getListViewQueryResultsCount(Context c, long cat, double lat1, double lon1, int radius) {
		String locale = Translator.getLanguageSuffix(c);
		String query;
		int count = 0;

		double latdiff = radius / 111111.0; // lat / Km are fixed
		double londiff = Math.abs(Math.cos(lat1 / 57.29577951308232) * latdiff);

		if (cypher.doCycpher) {
			query = " SELECT  p._id ";
			query += "FROM poi as p  ";
			query += "inner join poicat as pc on p._id = pc.poi__id  ";
			query += "inner join cat as c on c._id = pc.cat__id  ";
			// Cipher mode compares enciphered text bounds against the stored coordinate strings,
			// as get() does.
			query += "WHERE (latitude BETWEEN '" + cypher.geo_cipher((lat1 - latdiff)) + "' AND '" + cypher.geo_cipher((lat1 + latdiff)) + "') ";
			query += "AND (longitude BETWEEN '" + cypher.geo_cipher((lon1 - londiff)) + "' and '" + cypher.geo_cipher((lon1 + londiff)) + "') ";
			query += "AND " + getListleavesIDQueryPart(cat);
			query += " GROUP By longitude,latitude  ";
		} else {
			query = " SELECT p._id,p.name,longitude,latitude,ifnull(details" + locale + ", details_en) as details,p.image ,c._id ";
			query += " FROM poi as p  ";
			query += "inner join poicat as pc on p._id = pc.poi__id  ";
			query += "inner join cat as c on c._id = pc.cat__id  ";
			// In plain mode there is no WHERE; the bounds join the ON condition of the inner join
			// with cat, which filters the rows the same way.
			query += "AND (latitude BETWEEN " + (lat1 - latdiff) + " AND " + (lat1 + latdiff) + ") ";
			query += "AND (longitude BETWEEN " + (lon1 - londiff) + " and " + (lon1 + londiff) + ") ";
			query += "AND " + getListleavesIDQueryPart(cat);
			query += " GROUP By p.longitude,p.latitude  ";
		}
		LogSelviFen.i(TAG, "DATA count query " + query);

		// This rawQuery is outside any try block, so an SQLException reaches the caller.
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null && cursor.getCount() != 0) {
			count = cursor.getCount();
		}
		if (cursor != null)
			cursor.close();
		return count;
	}

	/**
	 * Builds the radius-limited query that getDetails runs in cipher mode. Its cipher branch
	 * selects the same 11 columns in the same order as the query getDetails builds, so the
	 * row-to-string code there works for both.
	 */
	private String getCipherQuery(Context c, long cat, double lat1, double lon1, int radius) {
		String locale = Translator.getLanguageSuffix(c);
		String query = "";

		double latdiff = radius / 111111.0; // lat / Km are fixed
		double londiff = Math.abs(Math.cos(lat1 / 57.29577951308232) * latdiff);

		double latMax = (lat1 + latdiff);
		double lonMin = (lon1 - londiff);
		double latMin = (lat1 - latdiff);
		double lonMax = (lon1 + londiff);

		if (cypher.doCycpher) {
			query = " SELECT  DISTINCT p.longitude,p.latitude,p.name,ifnull(p.details" + locale + ", p.details_en) as details,p.website,p.contact,p.image,c.icon__id,p._id,c.icon__id,c._id ";
			query += " FROM poi as p ";
			query += " inner join poicat as pc on p._id = pc.poi__id ";
			query += " inner join cat as c on c._id = pc.cat__id  ";
			query += "AND (latitude BETWEEN '" + cypher.geo_cipher((lat1 - latdiff)) + "' AND '" + cypher.geo_cipher((lat1 + latdiff)) + "') ";
			query += "AND (longitude BETWEEN '" + cypher.geo_cipher((lon1 - londiff)) + "' and '" + cypher.geo_cipher((lon1 + londiff)) + "') ";
			query += "AND " + getListleavesIDQueryPart(cat);
			query += " GROUP By p.longitude,p.latitude  ";
		} else {
			query = " SELECT p._id,p.name,longitude,latitude,ifnull(details" + locale + ", details_en) as details,p.image ,c._id ";
			query += " FROM poi as p ";
			query += " inner join poicat as pc on p._id = pc.poi__id ";
			query += " inner join cat as c on c._id = pc.cat__id  ";
			query += "AND (latitude BETWEEN " + (lat1 - latdiff) + " AND " + (lat1 + latdiff) + ") ";
			query += "AND (longitude BETWEEN " + (lon1 - londiff) + " and " + (lon1 + londiff) + ") ";
			query += "AND " + getListleavesIDQueryPart(cat);
			query += " GROUP By p.longitude,p.latitude  ";
		}
		return query;
	}

	/**
	 * Each entry is a backtick-separated string whose first two fields are parsed as coordinates.
	 * The method removes entries from the list it is given, so the caller's list is empty
	 * afterwards.
	 */
	private ArrayList<String> orderByDistance(ArrayList<String> pois, Location userLoc) {
		ArrayList<String> out = new ArrayList<String>();
		double max = 0;
		double distance = 0;
		int maxindex = 0;
		while (pois.size() > 0) {
			int index = 0;
			for (String poi : pois) {
				String[] poiDetails = poi.split("`");
				distance = getDistance(userLoc.getLatitude(), userLoc.getLongitude(), Double.parseDouble(poiDetails[0]), Double.parseDouble(poiDetails[1]));
				if (distance > max) {

					maxindex = index;
				}
				index += 1;
			}
			out.add(pois.get(maxindex));
			pois.remove(maxindex);
		}
		return out;
	}

	/**
	 * Returns one backtick-joined string per POI in the category's leaves: longitude, latitude,
	 * name, details, website, contact, image, icon__id, poi _id, icon__id again and category id.
	 * In cipher mode the search radius widens until at least 30 points are counted.
	 */
	public ArrayList<String> getDetails(Context c, Long poiCatId, Location userLocation) {
		Cursor cursor = null;
		String query;
		String locale = Translator.getLanguageSuffix(c);
		int currentResultCount = 0;
		int radius = 500;
		int radiusCounter = 0;

		ArrayList<String> data = new ArrayList<String>(); // longitude`latitude`name`details`website`contact`image
		double userLat = userLocation.getLatitude();
		double userLon = userLocation.getLongitude();

		try {
			beginTransaction(db);

			// Plain mode runs this category-only query, ordered by priority, with no distance
			// limit; the radius loop below only changes what cipher mode runs.
			query = "select DISTINCT p.longitude,p.latitude,p.name,ifnull(p.details" + locale + ", p.details_en) as details,p.website,p.contact,p.image,c.icon__id,p._id,c.icon__id,c._id ";
			query += "from poi as p  ";
			query += "inner join poicat as pc on p._id = pc.poi__id  ";
			query += "inner join cat as c on c._id = pc.cat__id ";
			query += "WHERE " + getListleavesIDQueryPart(poiCatId) + " order by priority;";

			// Each pass counts at the current radius and then grows it, so the radius used
			// afterwards is one step past the one counted. Trace: passes 0 and 1 count at 500 (1
			// grows it to 2500), pass 2 counts at 2500 and grows to 12500; if that count reaches
			// 30 the loop stops and 12500 is used. After pass 4 every step adds 100000, and pass
			// 10 breaks.
			while (currentResultCount < 30) {
				currentResultCount = getListViewQueryResultsCount(c, poiCatId.longValue(), userLat, userLon, radius);
				// The log line runs the count query a second time.
				LogSelviFen.d(TAG, "LIST COUNT "
						+ getListViewQueryResultsCount(c, poiCatId.longValue(), userLat, userLon, radius));
				if (radiusCounter == 1) {
					radius += 2000;
				}
				if (radiusCounter == 2) {
					radius += 10000;
				}
				if (radiusCounter == 3) {
					radius += 50000;
				}
				if (radiusCounter >= 4) {
					radius += 100000;
				}
				if (radiusCounter == 10) {
					break;
				}
				radiusCounter++;
			}

			if (cypher.doCycpher) {
				query = getCipherQuery(c, poiCatId, userLat, userLon, radius);
			}

			cursor = db.rawQuery(query, null);

			while (cursor != null && cursor.moveToNext()) {

				// Plain rows are joined as stored, in the order of the 11 selected columns.
				String poiData = cursor.getString(0) + "`" + cursor.getString(1) + "`" + cursor.getString(2) + "`"
						+ cursor.getString(3) + "`" + cursor.getString(4) + "`" + cursor.getString(5) + "`"
						+ cursor.getString(6) + "`" + cursor.getString(7) + "`" + cursor.getString(8) + "`"
						+ cursor.getString(9) + "`" + cursor.getString(10);

				// Cipher rows are rebuilt from deciphered coordinates and text keyed by the poi
				// _id in column 8; the icon and id columns are stored plain.
				if (cypher.doCycpher) {
					long _id = Long.parseLong(cursor.getString(8));

					poiData = String.valueOf(cypher.geo_decipher(cursor.getString(0)));
					poiData += "`" + cypher.geo_decipher(cursor.getString(1));
					poiData += "`" + cypher.cipher_it(cursor.getString(2), _id, true);
					poiData += "`" + cypher.cipher_it(cursor.getString(3), _id, true);
					poiData += "`" + cypher.cipher_it(cursor.getString(4), _id, true);
					poiData += "`" + cypher.cipher_it(cursor.getString(5), _id, true);
					poiData += "`" + cypher.cipher_it(cursor.getString(6), _id, true);
					poiData += "`" + cursor.getString(7);
					poiData += "`" + cursor.getString(8);
					poiData += "`" + cursor.getString(9);
					poiData += "`" + cursor.getString(10);

				}
				data.add(poiData);
			}

		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
			// The transaction wraps reads only, so ending it without marking success discards
			// nothing.
			db.endTransaction();
			dbInUse = false;
		}

		return data;
	}

	/**
	 * Despite its name, poiCatId is matched against poi._id. Returns the image column of that poi,
	 * or "" when there is no row.
	 */
	public String getImageURL(Long poiCatId) {
		Cursor cursor = null;
		String query;
		String imageURL = "";

		try {
			beginTransaction(db);
			query = "select image from poi where _id = " + poiCatId;
			long timeStart = System.currentTimeMillis();
			cursor = db.rawQuery(query, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "getDetails Time spent:" + (timeEnd - timeStart));

			while (cursor != null && cursor.moveToNext()) {
				imageURL = cursor.getString(0);
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
			dbInUse = false;
		}
		return imageURL;
	}

	/**
	 * Returns POIs in the category's leaves whose name contains the search text, bound as a LIKE
	 * parameter. The tenth field is a distance score built in SQL from the user's position: for a
	 * user at (0,0) and a poi at latitude -1, longitude 0, total_dist is 222.222 and the score is
	 * 222.222² × 0.5 ≈ 24691. The query has no ORDER BY.
	 */
	public ArrayList<String> getSearchResults(Context c, Long poiCatId, String name, Location userLocation) {
		Cursor cursor = null;
		String locale = Translator.getLanguageSuffix(c);

		ArrayList<String> data = new ArrayList<String>(); // longitude`latitude`name`details`website`contact`image`iconid
		double userLat = userLocation.getLatitude();
		double userLon = userLocation.getLongitude();

		double cos = Math.cos(Math.toRadians(userLat));
		String lat_metres_diff = "(" + userLat + " - p.latitude) * 111.111";

		String long_metres_diff = "(" + userLon + " - p.longitude) * (111.111 *" + cos + ")";

		String total_dist = " ( (2* " + lat_metres_diff + ") + (2 * " + long_metres_diff + "))";
		String weight = "(" + total_dist + " /20 + 20)/2";
		try {
			beginTransaction(db);
			String query;
			query = "select DISTINCT p.longitude,p.latitude,p.name,ifnull(p.details" + locale + ", p.details_en) as details,p.website,p.contact,p.image,c.icon__id,p._id,( " + total_dist
					+ " * (" + total_dist + ") * 0.5) as distance ";
			query += " from poi as p ";
			query += " inner join poicat as pc on p._id = pc.poi__id ";
			query += " inner join cat as c on c._id = pc.cat__id ";
			query += " where p.name like ? and " + getListleavesIDQueryPart(poiCatId.longValue());

			long timeStart = System.currentTimeMillis();
			String categoryQuery = "SELECT p.longitude,p.latitude,p.name,ifnull(p.details" + locale + ", p.details_en) as details,p.website,p.contact"
					+ " FROM poi AS p INNER JOIN poicat AS pc ON p._id = pc.poi__id INNER JOIN cat AS c ON c._id = pc.cat__id WHERE c._id=" + poiCatId + " Limit 30 ";
			cursor = db.rawQuery(query, new String[] { "%" + name + "%" });
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "getDetails Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				String poiData = cursor.getLong(0) + "`" + cursor.getLong(1) + "`" + cursor.getString(2) + "`" + cursor.getString(3) + "`" + cursor.getString(4) + "`"
						+ cursor.getString(5) + "`" + cursor.getString(6) + "`" + cursor.getString(7) + "`" + cursor.getString(8) + "`" + cursor.getString(9);
				data.add(poiData);
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
			dbInUse = false;
		}

		return data;
	}

	/**
	 * Returns one "~"-separated string per category link of the poi: longitude, latitude, name,
	 * localized details, website, contact, image and icon__id.
	 */
	public ArrayList<String> getYHAPoiDetails(Context c, Long poiId) {
		Cursor cursor = null;

		ArrayList<String> data = new ArrayList<String>(); // longitude`latitude`name`details`website`contact`image`iconid
		String locale = Translator.getLanguageSuffix(c);

		try {
			beginTransaction(db);
			String query;
			query = "select p.longitude,p.latitude,p.name,ifnull(p.details" + locale + ", p.details_en) as details,p.website,p.contact,p.image,c.icon__id  from poi as p  inner join poicat as pc on p._id = pc.poi__id  inner join cat as c on c._id = pc.cat__id where p._id = "
					+ poiId;

			long timeStart = System.currentTimeMillis();
			cursor = db.rawQuery(query, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "getDetails Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				data.add(cursor.getLong(0) + "~" + cursor.getLong(1) + "~" + cursor.getString(2) + "~" + cursor.getString(3) + "~" + cursor.getString(4) + "~" + cursor.getString(5) + "~"
						+ cursor.getString(6) + "~" + cursor.getString(7));
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
			dbInUse = false;
		}

		return data;

	}

	/**
	 * Returns a "~"-separated string with longitude, latitude, name, details, website and contact
	 * for each poi linked to the category with id 14.
	 */
	public ArrayList<String> getYHADetails(Context c) {
		Cursor cursor = null;
		String locale = Translator.getLanguageSuffix(c);

		ArrayList<String> data = new ArrayList<String>(); // longitude`latitude`name`details`website`contact

		try {
			beginTransaction(db);
			String query;
			long timeStart = System.currentTimeMillis();
			query = "SELECT p.longitude,p.latitude,p.name,ifnull(p.details" + locale + ", p.details_en) as details,p.website,p.contact"
					+ " FROM poi AS p INNER JOIN poicat AS pc ON p._id = pc.poi__id INNER JOIN cat AS c ON c._id = pc.cat__id WHERE c._id=14";
			cursor = db.rawQuery(query, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				data.add(cursor.getLong(0) + "~" + cursor.getLong(1) + "~" + cursor.getString(2) + "~" + cursor.getString(3) + "~" + cursor.getString(4) + "~" + cursor.getString(5));
			}

		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
			dbInUse = false;
		}

		return data;
	}

	/**
	 * Returns the seven fields of one poi as separate list entries, in select order; an unknown id
	 * gives an empty list.
	 */
	public ArrayList<String> getYHADetailsPOI(Context c, long poi_id) {
		Cursor cursor = null;
		ArrayList<String> data = new ArrayList<String>(); // longitude`latitude`name`details`website`contact`image
		String locale = Translator.getLanguageSuffix(c);

		try {

			long timeStart = System.currentTimeMillis();
			String query = "SELECT p.longitude,p.latitude,p.name,ifnull(p.details" + locale + ", p.details_en) as details,p.website,p.contact,p.image" + " FROM poi AS p"
					+ " WHERE p._id =" + poi_id + ";";
			cursor = db.rawQuery(query, null);
			long timeEnd = System.currentTimeMillis();
			LogSelviFen.d(TAG, "Time spent:" + (timeEnd - timeStart));
			while (cursor != null && cursor.moveToNext()) {
				data.add(cursor.getString(0));
				data.add(cursor.getString(1));
				data.add(cursor.getString(2));
				data.add(cursor.getString(3));
				data.add(cursor.getString(4));
				data.add(cursor.getString(5));
				data.add(cursor.getString(6));
			}
		} catch (SQLException e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return data;
	}

	/**
	 * Writes one CSV line per poi-category link (id, name, latitude, longitude, address) with
	 * major links first, using the values as stored, to a file named databasedump.
	 */
	public void dumpDataBase(Context c) {

		Cursor cursor = null;
		String data = " id,name,latitude,longitude,address\n";
		String query = "select p._id, p.name, p.latitude, p.longitude, p.address  from poi as p  inner join poicat as pc on p._id = pc.poi__id  inner join cat as c on c._id = pc.cat__id  order by pc.major DESC;";
		cursor = db.rawQuery(query, null);
		while (cursor != null && cursor.moveToNext()) {

			data += cursor.getLong(cursor.getColumnIndex("_id")) + "," + cursor.getString(cursor.getColumnIndex("name")) + "," + cursor.getDouble(cursor.getColumnIndex("latitude"))
					+ "," + cursor.getDouble(cursor.getColumnIndex("longitude")) + "," + cursor.getString(cursor.getColumnIndex("address")) + "\n";
		}
		if (cursor != null)
			cursor.close();
		new FileWrite("databasedump", data, c);

	}

	/**
	 * Queues a user comment as a user_input row of type "comment". Putting null for photo_id
	 * removes that key from the JSON object. Returns false only if building or inserting throws;
	 * db.insert reports a failed insert as -1 rather than an exception, so that case still returns
	 * true.
	 */
	public boolean addComment(String comment, int user_id, long poi_id, long modified, int rating) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", user_id);
			jsonObject.put("poi_id", poi_id);
			jsonObject.put("user_comment", comment);
			jsonObject.put("timestamp", modified);
			jsonObject.put("rating", rating);
			jsonObject.put("photo_id", null);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.d(TAG, "EXTRACTOR DATABASE add comment string is " + jsonObject.toString());
		beginTransaction(db);

		try {
			ContentValues values = new UserInputDAO().buildContentValues(jsonObject, "comment");
			db.insert(Table.USER_INPUT.getName(), null, values);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			ErrorReporter.GetInstance().report(e, TAG);
			return false;
		} finally {
			db.endTransaction();
			dbInUse = false;
		}
		return true;
	}

	/**
	 * Queues a photo upload as a user_input row of type "photo" and returns its row id, or -1 when
	 * the insert fails. getUserInputs returns photo rows after all other inputs.
	 */
	public long addPhoto(String poiId, String title, long modified) {
		long row_id = -1;
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		UserInputDAO inputDAO = new UserInputDAO();
		try {
			jsonObject.put("action", "update");
			jsonObject.put("poi_id", poiId);
			jsonObject.put("photo_title", title);
			jsonObject.put("timestamp", modified);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "EXTRACTOR DATABASE add photo string is " + jsonObject.toString());
		beginTransaction(db);

		try {
			ContentValues values = inputDAO.buildContentValues(jsonObject, "photo");
			row_id = db.insert(Table.USER_INPUT.getName(), null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			ErrorReporter.GetInstance().report(e, TAG);

		} finally {
			db.endTransaction();
			dbInUse = false;
		}
		return row_id;

	}

	/**
	 * True when user_comment has at least one row for the poi.
	 */
	public boolean poiHasComments(long id) {
		Cursor c = db.rawQuery("SELECT * FROM user_comment WHERE poi_id = " + id + ";", null);
		// if return is >0, id exists
		return (c.getCount() > 0);
	}

	/**
	 * Returns {"", ""} when the user has no comment on the poi, otherwise four entries: comment
	 * text, reply text, modified date and rating ("" when null). Callers can tell the cases apart
	 * by length 2 versus 4. In cipher mode the texts are decoded with the comment's own _id and
	 * the date is converted from a Unix timestamp; plain mode returns modified as stored.
	 */
	public String[] userHasCommentedOnPOI(long poiId, long userId, Context c) {
		String[] comment = new String[] { "", "" };
		Cursor cursor;
		String locale = Translator.getLanguageSuffix(c);
		cursor = db.rawQuery("SELECT ifnull(comment_text" + locale + ",comment_text_en),ifnull(reply_text" + locale
				+ ",reply_text_en),_id, modified,rating FROM user_comment WHERE poi_id = " + poiId + " AND user_id = " + userId + ";", null);

		// if return is >0, id exists

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			comment = new String[4];

			if (cypher.doCycpher) {
				comment[0] = cypher.cipher_it(cursor.getString(0), cursor.getLong(2), true);
				comment[1] = cypher.cipher_it(cursor.getString(1), cursor.getLong(2), true);
				comment[2] = new Utilities().convertUnixTimeStamp(cursor.getLong(3));
			} else {
				comment[0] = cursor.getString(0);
				comment[1] = cursor.getString(1);
				comment[2] = cursor.getString(3);
			}
			comment[3] = cursor.getString(4) == null ? "" : cursor.getString(4);
		}
		return comment;
	}

	/**
	 * Returns one four-field row per comment on the poi, in the same layout as
	 * userHasCommentedOnPOI, or null when there are none.
	 */
	public String[][] getPOIComments(long id, Context c) {
		Cursor cursor;
		String[][] comments = null;
		String locale = Translator.getLanguageSuffix(c);
		cursor = db.rawQuery("SELECT ifnull(comment_text" + locale + ",comment_text_en),ifnull(reply_text" + locale
				+ ",reply_text_en),_id,modified,rating  FROM user_comment WHERE poi_id = " + id + ";", null);
		// if return is >0, id exists

		if (cursor != null && cursor.getCount() > 0) {
			int i = 0;
			comments = new String[cursor.getCount()][4];
			cursor.moveToFirst();
			do {
				if (cypher.doCycpher) {
					comments[i][0] = cypher.cipher_it(cursor.getString(0), cursor.getLong(2), true);
					comments[i][1] = cypher.cipher_it(cursor.getString(1), cursor.getLong(2), true);
					comments[i][2] = new Utilities().convertUnixTimeStamp(cursor.getLong(3));
				} else {
					comments[i][0] = cursor.getString(0);
					comments[i][1] = cursor.getString(1);
					comments[i][2] = cursor.getString(3);
				}
				comments[i][3] = (cursor.getString(4) == null) ? "" : cursor.getString(4);
				Log.i("", "Extractor Comment found " + cursor.getString(3));
				i++;
			} while (cursor.moveToNext());
		}

		return comments;
	}

	/**
	 * True only when the poi's image column is non-null and non-empty.
	 */
	public boolean poiHasImage(Long poiId) {
		boolean hasImage = false;
		Cursor c;
		String query = "SELECT image FROM poi WHERE _id = " + poiId + ";";
		c = db.rawQuery(query, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			if (c.getString(0) != null && c.getString(0).length() > 0) {
				hasImage = true;
			}
		}
		return hasImage;
	}

	/**
	 * Returns the id of the first category linked to the poi whose custom text is non-empty, or 0.
	 * length(NULL) is NULL in SQLite, so a null custom is excluded as well.
	 */
	public long getCat(Long poiId) {
		Cursor c;
		long catId = 0;
		String query = "select c._id from poi as p  inner join poicat as pc on p._id = pc.poi__id  inner join cat as c on c._id = pc.cat__id where p._id  = " + poiId
				+ " and length(c.custom) > 0 ;";

		c = db.rawQuery(query, null);
		if (c != null && c.getCount() > 0) {

			c.moveToFirst();
			catId = c.getLong(0);
		}
		return catId;
	}

	/**
	 * Returns columns 1 to 6 of the poi row joined by spaces, which depends on the table's column
	 * order, or "Poi not found".
	 */
	public String isPoiInDb(Long poiId) {
		String out = "Poi not found";
		Cursor c;
		String query = "select * from poi as p  where p._id  = " + poiId + ";";

		c = db.rawQuery(query, null);
		if (c != null && c.getCount() > 0) {
			out = "";
			c.moveToFirst();
			out += c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4) + " " + c.getString(5) + " " + c.getString(6) + " ";
		}
		return out;
	}

	/**
	 * Sets the poi's icon column to "48" directly, outside any transaction.
	 */
	public void updatePoiManually(Long poiId) {
		ContentValues values = new ContentValues();
		values.put("icon", "48");

		db.update(Table.POI.getName(), values, "_id = " + poiId, null);

	}

	/**
	 * The query selects c.custom without filtering on it, so the result is true whenever the poi
	 * has at least one category link.
	 */
	public boolean hasCustom(Long poiId) {
		Cursor c;
		String query = "select c.custom from poi as p  ";
		query += "inner join poicat as pc on p._id = pc.poi__id  ";
		query += "inner join cat as c on c._id = pc.cat__id ";
		query += "where p._id  = " + poiId + ";";

		c = db.rawQuery(query, null);
		return (c != null && c.getCount() > 0);

	}

	/**
	 * Returns the parent of the first linked category whose flags have bit 1 set, or 0 if there is
	 * none.
	 */
	public long getParentCat(Long poiId) {
		Cursor c;
		long catId = 0;
		String query = "select c.parent__id from poi as p  inner join poicat as pc on p._id = pc.poi__id  inner join cat as c on c._id = pc.cat__id where p._id  = " + poiId + " and flags & 1 ;";

		c = db.rawQuery(query, null);
		if (c != null && c.getCount() > 0) {

			c.moveToFirst();
			catId = c.getLong(0);

		}
		return catId;
	}

	/**
	 * Each category with non-empty custom holds JSON such as
	 * {"for_cats":12,"set_display":"A","unset_display":"B"}. When the poi's parent category equals
	 * for_cats the method returns "A" if hasCustom is true and "B" otherwise, and "" when no entry
	 * matches. If one entry fails to parse, the values from the previous entry stay in effect for
	 * that comparison.
	 */
	public String getDisplayText(long poiId) {
		Cursor c;
		long forCat = 0;
		String setDisplay = "";
		String unsetDisplay = "";
		String query = "select custom from cat where length(custom) > 0 ;";
		c = db.rawQuery(query, null);
		if (c != null && c.getCount() > 0) {
			while (c.moveToNext()) {
				try {
					JSONObject json = new JSONObject(c.getString(c.getColumnIndex("custom")));
					forCat = json.getLong("for_cats");
					setDisplay = json.getString("set_display");
					unsetDisplay = json.getString("unset_display");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (getParentCat(poiId) == forCat) {
					return (hasCustom(poiId)) ? setDisplay : unsetDisplay;
				}
			}

		}
		return "";
	}

	/**
	 * True when the category picked by getCat has flag bit 512; a poi with no custom category
	 * checks category 0.
	 */
	public boolean userCanComment(long poiId) {
		Cursor c;
		String query = "select * from cat where flags & 512 and _id = " + getCat(poiId) + " ;";

		c = db.rawQuery(query, null);
		return (c != null && c.getCount() > 0);

	}

	/**
	 * True when any category linked to the poi has flag bit 128 set.
	 */
	public boolean hideSomethingWrongButtonForPoi(long poiId) {
		Cursor c;
		String query = "select * from poi as p  ";
		query += "inner join poicat as pc on p._id = pc.poi__id  ";
		query += "inner join cat as c on c._id = pc.cat__id ";
		query += "where p._id  = " + poiId + " and flags & 128 ;";

		c = db.rawQuery(query, null);

		return (c != null && c.getCount() > 0);

	}

	public String getSubtitle(long poiId) {
		Cursor c, customCursor;
		long forCat = 0;
		String setDisplay = "";
		String unsetDisplay = "";
		int[] subcats = new int[] {};
		String output = "";
		int[] maincats;

		String mainCatquery = "select * from poicat  where  major = 1 ;";
		int i = 0;
		c = db.rawQuery(mainCatquery, null);
		if (c != null) {
			maincats = new int[c.getCount()];
			while (c.moveToNext()) {
				maincats[i] = c.getInt(0);
				i++;
			}

		}

		String customCatquery = "select custom from cat   where  custom != \"\";";
		String subCatquery = "select cat__id from poicat where poi__id =  " + poiId + ";";
		c = db.rawQuery(subCatquery, null);
		if (c != null) {
			subcats = new int[c.getCount()];
			i = 0;
			while (c.moveToNext()) {
				subcats[i] = c.getInt(0);
				i++;
			}
		}
		customCursor = db.rawQuery(customCatquery, null);

		if (customCursor != null) {
			i = 0;
			while (customCursor.moveToNext()) {
				try {
					JSONObject json = new JSONObject(customCursor.getString(customCursor.getColumnIndex("custom")));
					forCat = json.getLong("for_cats");
					setDisplay = json.getString("set_display");
					unsetDisplay = json.getString("unset_display");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				for (int subCat : subcats) {
					if (subCat == forCat) {
						// custom has been set
						output += setDisplay + "\n";
					} else {
						// custom not set
						output += unsetDisplay + "\n";
					}
				}
				i++;
			}
		}
		return "";
	}

	/**
	 * Applies a server comment batch in one transaction: action "new" inserts, "update" replaces
	 * the row, and "delete" removes it by id. Failures are caught per comment, so one bad entry is
	 * logged and skipped while the rest still commit.
	 */
	public void handleComments(JSONArray commentArray) {
		beginTransaction(db);

		for (int i = 0; i < commentArray.length(); i++) {
			ContentValues dataToinsert = new ContentValues();
			JSONObject comment;
			try {
				boolean update = false;
				boolean remove = false;
				boolean insert = false;
				long insertstate = -1;
				long replacestate = -1;
				String testString = "";
				comment = commentArray.getJSONObject(i);

				Log.i("", "Extractor comment " + comment.toString());
				// isNull is true for a missing key and for JSON null, so comments without an
				// action are skipped entirely.
				if (!comment.isNull("action")) {
					if (comment.get("action").equals("update")) {
						update = true;
					}
					if (comment.get("action").equals("delete")) {
						remove = true;
					}
					if (comment.get("action").equals("new")) {
						insert = true;
					}
				}

				if (insert || update) {

					dataToinsert.put(Table_user_comment.ID, comment.get(Table_user_comment.ID) + "");
					for (String column : Table_user_comment.getValues()) {
						if (!comment.isNull(column)) {
							// Numeric-looking values are stored as given; other values are
							// enciphered with the comment's _id in cipher mode. A text such as
							// "100" therefore stays plain.
							if (isANumber(comment.get(column) + "")) {
								dataToinsert.put(column, comment.get(column) + "");
								testString += column + "," + comment.get(column) + ",";
								Log.i("", "Extractor comment " + column + ": " + comment.get(column));

							} else {
								// The comment's _id must be a JSON string; a numeric _id throws
								// ClassCastException, which the per-comment handler catches.
								long _id = Long.parseLong((String) comment.get("_id"));

								if (cypher.doCycpher) {
									dataToinsert.put(column, cypher.cipher_it(comment.get(column) + "", _id, false));
									testString += column + "," + cypher.cipher_it(comment.get(column) + "", _id, false) + ",";
								} else {
									dataToinsert.put(column, comment.get(column) + "");
									testString += column + "," + comment.get(column) + ",";
								}
								Log.i("", "Extractor comment " + column + ": " + "\"" + comment.get(column) + "\"");
							}
						}
					}
					if (insert) {
						insertstate = db.insertOrThrow(Table_user_comment.TABLE_NAME, "", dataToinsert);
						Log.i("", "Extractor insert = " + insertstate + " " + testString);
					}
					if (update) {
						// replaceOrThrow performs INSERT OR REPLACE, so an update for a comment
						// that is not stored yet creates it.
						replacestate = db.replaceOrThrow(Table_user_comment.TABLE_NAME, null, dataToinsert);
						Log.i("", "Extractor replace = " + replacestate);
					}
				}
				if (remove) {
					// The id is bound as an argument rather than concatenated.
					db.delete(Table_user_comment.TABLE_NAME, Table_user_comment.ID + "=?", new String[] { comment.get(Table_user_comment.ID) + "" });
				}
			} catch (Exception e) {
				Log.e("", "Extractor comment error " + e.getMessage());
				ErrorReporter.GetInstance().report(e, this.getClass().getName());
				e.printStackTrace();
			}
		}

		db.setTransactionSuccessful();

		db.endTransaction();
		dbInUse = false;
	}

	/**
	 * Uses Double.parseDouble, so "42", "3.5", "1e3" and "NaN" count as numbers while "abc" and ""
	 * do not.
	 */
	private boolean isANumber(String toTest) {
		boolean result = false;
		try {
			Double.parseDouble(toTest);
			result = true;
		} catch (Exception e) {
			// not a number
		}

		return result;
	}

	/**
	 * Reports the static flag set by beginTransaction; it is shared by every caller in the
	 * process.
	 */
	public boolean isDbInUse() {
		return dbInUse;
	}

	/**
	 * Lets outside code overwrite the shared flag directly.
	 */
	public void setDbInUse(boolean dbInUse) {
		DataManager.dbInUse = dbInUse;
	}

	/**
	 * Copies update_id from the first status row into preferences; an empty status table leaves
	 * preferences untouched.
	 */
	public void initUpdateId() {
		Cursor cursor;

		String query = "select update_id from status ;";
		cursor = db.rawQuery(query, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			SelviFenPreferences.setUpdateID(SelviFenApplication.getAppContext(), cursor.getLong(0));
		}
	}

	/**
	 * The null where clause updates update_id on every row of the status table.
	 */
	public void setUpdateId(long updateID) {
		ContentValues updateData = new ContentValues();
		updateData.put(Table_status.UPDATE_ID, updateID);
		db.update(Table_status.STATUS, updateData, null, null);
	}

}

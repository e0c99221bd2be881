package nz.co.selvifen.poi.tables;

/**
 * Keys of a POI from the server. Callers compare entries with "==" against the same literals,
 * so every entry must stay a literal.
 */
public class Table_poi {
	// The poi columns, then the keys that are handled apart: category_major, category_others
	// and action.
	private static final String[] VALUES = { "_id", "name", "latitude", "longitude", "priority", "address", "icon", "image", "contact",
			"website", "hours", "fees", "details_en", "directions", "comment", "rating", "status", "show_booking_link", "category_major",
			"category_others", "action" };

	// The poi columns only, as written by DataManager.insert(POIs).
	private static final String[] VALUES_FOR_QUERY = { "_id", "name", "latitude", "longitude", "priority", "address", "icon", "image",
			"contact", "website", "hours", "fees", "details_en", "directions", "comment", "rating", "status", "show_booking_link" };

	public static String[] getValues() {
		return VALUES;
	}

	public static String[] getValuesForQuery() {
		return VALUES_FOR_QUERY;
	}
}

package nz.co.selvifen.poi.tables;

/**
 * Columns of the cat table that come from the server. coef is kept locally and is not listed.
 * The names are literals, so ID is the same String object as the "_id" entry of getValues().
 */
public class Table_category {
	public static final String ID = "_id";
	public static final String TABLE_NAME = "cat";

	private static final String[] VALUES = { "_id", "parent__id", "icon__id", "display_full", "subtitle", "flags", "custom" };

	public static String[] getValues() {
		return VALUES;
	}
}

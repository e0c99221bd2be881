package nz.co.selvifen.poi.tables;

/**
 * The user_comment table. The column names are also the keys of a comment from the server.
 */
public class Table_user_comment {
	public static final String ID = "_id";
	public static final String TABLE_NAME = "user_comment";

	private static final String[] VALUES = { "poi_id", "user_id", "comment_text_en", "reply_text_en", "modified", "rating" };

	public static String[] getValues() {
		return VALUES;
	}
}

package nz.co.selvifen.poi.tables;

/**
 * The status table: one row holding the last update id received from the server.
 */
public class Table_status {
	public static final String STATUS = "status";
	public static final String UPDATE_ID = "update_id";
}

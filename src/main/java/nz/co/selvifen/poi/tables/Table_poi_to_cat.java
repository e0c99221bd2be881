package nz.co.selvifen.poi.tables;

/**
 * Columns of the poicat table, which links a POI to its categories.
 */
public enum Table_poi_to_cat {
	POI__ID("poi__id"), CAT__ID("cat__id"), MAJOR("major");

	private final String sqlColumn;

	private Table_poi_to_cat(String sqlColumn) {
		this.sqlColumn = sqlColumn;
	}

	public String getSQLColumn() {
		return sqlColumn;
	}

	public static Table_poi_to_cat[] getValues() {
		return values();
	}
}

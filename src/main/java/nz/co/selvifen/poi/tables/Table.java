package nz.co.selvifen.poi.tables;

/**
 * The database tables. toString() gives the table name too, so a constant can be concatenated
 * into SQL directly.
 */
public enum Table {
	POI("poi"), CATEGORY("cat"), POI_TO_CATEGORY("poicat"), USER_INPUT("user_input");

	private final String name;

	private Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}

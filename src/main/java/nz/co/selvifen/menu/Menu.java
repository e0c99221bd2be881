package nz.co.selvifen.menu;

/**
 * Menu options that a row can hand to Column.ColumnClickOptionListener.
 */
public enum Menu {
	/** Open the category search */
	CATEGORIES
}

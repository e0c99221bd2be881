package nz.co.selvifen.menu;

import android.view.View;

/**
 * One line of the sliding menu. The subclasses build the row view.
 */
public abstract class Column {

	/**
	 * Name of the category or entry. Title rows leave it null, so they never match an id.
	 */
	public String categoryName;

	public long categoryID;

	public boolean isSelected;

	/**
	 * Shared by every row: the one who handles the option buttons of the rows
	 */
	protected static ColumnClickOptionListener listener;

	public static void setListener(ColumnClickOptionListener l) {
		listener = l;
	}

	/**
	 * The row view, showing the current selection.
	 */
	public abstract View getView();

	public interface ColumnClickOptionListener {
		void onClick(View v, Menu menu);
	}
}

package nz.co.selvifen.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * The rows of the sliding menu, as built by MenuHandler. The selected category is kept here so a
 * rebuilt menu shows it again.
 */
public class MenuAdapter extends BaseAdapter implements MenuHandler.MenuListener {

	private MenuHandler menuHandler;

	/**
	 * The rows of the last build (empty until MenuHandler's posted build has run)
	 */
	private ArrayList<Column> columns = new ArrayList<Column>();

	/**
	 * Id of the category to show as selected
	 */
	private long checkedCategoryId;

	/**
	 * The last category is found again by its id; its name is not needed.
	 */
	public MenuAdapter(Context context, String lastCategory, long lastCategoryId) {
		checkedCategoryId = lastCategoryId;
		menuHandler = new MenuHandler(context, this);
	}

	@Override
	public void onDone(ArrayList<Column> items) {
		columns = items;
		menuHandler.setChecked(getPositionOf(checkedCategoryId), "onDone");
		notifyDataSetChanged();
	}

	@Override
	public void onStart() {
	}

	@Override
	public int getCount() {
		return columns.size();
	}

	@Override
	public Object getItem(int position) {
		return columns.get(position);
	}

	@Override
	public long getItemId(int position) {
		return columns.get(position).categoryID;
	}

	/**
	 * Each row keeps its own view, so the list must not recycle them into other rows.
	 */
	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return columns.get(position).getView();
	}

	public Column getColumnAtPosition(int position) {
		return columns.get(position);
	}

	public void setChecked(long categoryId, String caller) {
		checkedCategoryId = categoryId;
		menuHandler.setChecked(getPositionOf(categoryId), caller);
		notifyDataSetChanged();
	}

	public void setListenerMenu(Column.ColumnClickOptionListener listener) {
		menuHandler.setListenerMenu(listener);
	}

	/**
	 * Rebuilds the menu too, so categories brought by a poll show.
	 */
	@Override
	public void notifyDataSetInvalidated() {
		menuHandler.update();
		super.notifyDataSetInvalidated();
	}

	/**
	 * Like MenuHandler.getPosition(long), but -1 when no row has the id, so nothing is selected.
	 */
	private int getPositionOf(long categoryId) {
		for (int i = 0; i < columns.size(); i++) {
			Column column = columns.get(i);
			if (column.categoryName != null && column.categoryID == categoryId) {
				return i;
			}
		}
		return -1;
	}
}

package nz.co.selvifen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.selvifen.db.DataManager;

/**
 * The categories under one parent category, one name a row.
 */
public class AdapterCategories extends BaseAdapter {

	/**
	 * One row: the category's name and id (the same field names as menu.Column)
	 */
	public static class Item {
		public String categoryName;
		public long categoryID;
	}

	private Context context;

	private ArrayList<Item> items = new ArrayList<Item>();

	/**
	 * @param filter
	 *            null for all the children, else a LIKE pattern on the name
	 */
	public AdapterCategories(Context context, long parentId, String filter) {
		this.context = context;
		String query = "select _id, display_full from cat where parent__id = ?";
		String[] args;
		if (filter == null) {
			args = new String[] { String.valueOf(parentId) };
		} else {
			query += " and display_full like ?";
			args = new String[] { String.valueOf(parentId), filter };
		}
		Cursor cursor = DataManager.GetInstance().getDatabase().rawQuery(query, args);
		while (cursor.moveToNext()) {
			Item item = new Item();
			item.categoryID = cursor.getLong(0);
			item.categoryName = cursor.getString(1);
			items.add(item);
		}
		cursor.close();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).categoryID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(items.get(position).categoryName);
		return convertView;
	}
}

package nz.co.selvifen.menu;

import android.content.Context;
import android.view.View;

import nz.co.wicked.R;

/**
 * A menu line of the app itself (about us, links, vouchers, nearby deals): shown like a category
 * line; its negative id tells the map what to do.
 */
public class ColumnEntryCustomReSkin extends Column {

	/**
	 * Draws the line
	 */
	private ColumnEntry entry;

	public ColumnEntryCustomReSkin(Context context, long id, String title,
			int iconId, int x) {
		categoryID = id;
		categoryName = title;
		entry = new ColumnEntry(context, R.layout.menu_entry, id, title,
				iconId, x);
	}

	@Override
	public View getView() {
		entry.isSelected = isSelected;
		return entry.getView();
	}
}

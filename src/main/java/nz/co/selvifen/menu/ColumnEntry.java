package nz.co.selvifen.menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nz.co.selvifen.poi.CategorieKey;
import nz.co.selvifen.util.SettingsManager;
import nz.co.wicked.R;

import org.json.JSONException;

/**
 * A menu line for a category: icon, title and an optional subtitle.
 */
public class ColumnEntry extends Column {

	private View view;

	/**
	 * Background of the selected line (the HIGHLIGHT colour of the settings)
	 */
	private int highlightColor;

	/**
	 * The layout's colours of the title and subtitle, shown while the line is not selected
	 */
	private ColorStateList titleColors;
	private ColorStateList subtitleColors;

	/**
	 * @param x
	 *            layout hint from MenuHandler (always 2), not used
	 */
	public ColumnEntry(Context context, int layoutResId, long id, String name,
			int iconId, String subtitle, int x) {
		categoryID = id;
		categoryName = name;

		view = LayoutInflater.from(context).inflate(layoutResId, null);
		((ImageView) view.findViewById(R.id.menuEntryIcon))
				.setImageBitmap(CategorieKey.getBitmapSlider(context, iconId));
		TextView titleView = (TextView) view.findViewById(R.id.menuEntryTitle);
		titleView.setText(name);
		TextView subtitleView = (TextView) view
				.findViewById(R.id.menuEntrySubtitle);
		titleColors = titleView.getTextColors();
		subtitleColors = subtitleView.getTextColors();
		if (subtitle == null || subtitle.length() == 0) {
			subtitleView.setVisibility(View.GONE);
		} else {
			subtitleView.setText(subtitle);
		}

		try {
			highlightColor = Color.parseColor(SettingsManager
					.GetInstance(context).getColors().getString("HIGHLIGHT"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ColumnEntry(Context context, int layoutResId, long id, String name,
			int iconId, int x) {
		this(context, layoutResId, id, name, iconId, null, x);
	}

	@Override
	public View getView() {
		view.setBackgroundColor(isSelected ? highlightColor : Color.TRANSPARENT);
		// White reads on the HIGHLIGHT background.
		ColorStateList selected = ColorStateList.valueOf(Color.WHITE);
		((TextView) view.findViewById(R.id.menuEntryTitle)).setTextColor(isSelected ? selected : titleColors);
		((TextView) view.findViewById(R.id.menuEntrySubtitle)).setTextColor(isSelected ? selected : subtitleColors);
		return view;
	}
}

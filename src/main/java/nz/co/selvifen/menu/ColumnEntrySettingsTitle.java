package nz.co.selvifen.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nz.co.selvifen.util.Translator;
import nz.co.wicked.R;

/**
 * A group title of the menu. The "Find..." title has a button that opens the category search.
 * categoryName stays null, so a title is never matched or selected.
 */
public class ColumnEntrySettingsTitle extends Column {

	private View view;

	public ColumnEntrySettingsTitle(Context context, String title) {
		view = LayoutInflater.from(context).inflate(R.layout.menu_title, null);
		((TextView) view.findViewById(R.id.menuTitleText)).setText(title);

		if (title.equals(Translator.GetInstance(context).getResource("Find..."))) {
			Button button = (Button) view.findViewById(R.id.menuTitleButton);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(v, Menu.CATEGORIES);
					}
				}
			});
		}
	}

	@Override
	public View getView() {
		return view;
	}
}

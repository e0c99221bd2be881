package nz.co.selvifen.menu;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.deal.VoucherDBConstants;
import nz.co.selvifen.deal.VoucherDataBase;
import nz.co.selvifen.poi.Categories;
import nz.co.selvifen.poi.tables.Table_category;
import nz.co.selvifen.util.LogSelviFen;
import nz.co.selvifen.util.SettingsManager;
import nz.co.selvifen.util.Translator;
import nz.co.wicked.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class to handle the menu line data
 */
public class MenuHandler {
	/**
	 * Each instance keeps its own context, Handler, column list and listener list, but
	 * MENU_LOADED_CORRECTLY is static and shared by every instance.
	 */
	private Context mContext;

	/**
	 * Purpose of the handler which will handle the menu line item
	 */
	private Handler menuHandler;

	/**
	 * The ArrayList of the Menu line items,
	 */
	private ArrayList<Column> _columns;
	/**
	 * Settings manager to get the menu item
	 */
	private SettingsManager settingsManager;
	/**
	 * Menu item information
	 */
	private JSONArray menuItems;
	/**
	 * The translation
	 */
	private Translator translator;
	private static final String TAG = MenuHandler.class.toString();

	/**
	 * To show all POI categories, on the map
	 */
	public static final int CATEGORY_SHOW_ALL_POIS_ID = 0;

	/**
	 * It's reserved and can't be change
	 */
	public static final String CATEGORY_SHOW_ALL_POIS = "Everything";

	/**
	 * Listeners for rendering the menu line Observers are telled that they can
	 * use the menu now
	 */
	private ArrayList<MenuListener> listeners;
	/**
	 * If the menu was loaded correctly
	 */
	public static boolean MENU_LOADED_CORRECTLY = false;

	/**
	 * Number of channel to show
	 * */
	private int NB_CHANNEL_TO_SHOW = 10;
	/**
	 * If we don't show the truncate channel list
	 * */
	private boolean showALL = true;

	public MenuHandler(Context context, MenuListener listener) {
		// Each instance notifies only the listeners registered with it, so the menu of a screen
		// made anew reaches only that screen's adapter.
		if (listeners == null) {
			listeners = new ArrayList<MenuListener>();
		}
		mContext = context;
		_columns = new ArrayList<Column>();
		// we initialise the handler
		menuHandler = new Handler();
		// we get the translator
		translator = Translator.GetInstance(mContext);
		// we get the settings manager
		settingsManager = SettingsManager.GetInstance(mContext);
		// we get the menu line item info from the settings manager
		menuItems = settingsManager.getMenuItems();
		// if the listener is not registered yet
		if (!listeners.contains(listener)) {
			// we add the listener to the list of menu line listeners
			listeners.add(listener);
		}

		// we update the menu line item again
		updateMenu();
	}

	private Runnable updateMenu = new Runnable() {
		public void run() {
			try {
				doMenu();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Rows come in this order: group 0 entries, the "Find..." title, categories, Everything, My
	 * Vouchers, Nearby deals, the "Visit Us on..." title, then group 2 entries. menuItems must
	 * hold objects at index 0 and 2, each with an "entry" array.
	 */
	private void doMenu() throws JSONException {
		ArrayList<Column> columns = new ArrayList<Column>();
		Categories cats = DataManager.GetInstance().getCategoryListReskin(
				mContext);

		// Insert CounsumerContent table
		if (menuItems.getJSONObject(0).getJSONArray("entry").length() > 0) {
			for (int i = 0; i < menuItems.getJSONObject(0).getJSONArray("entry")
					.length(); i++) {
				int icon = menuItems.getJSONObject(0).getJSONArray("entry")
						.getJSONObject(i).getInt("icon");
				String title = translator.getResource(menuItems
						.getJSONObject(0).getJSONArray("entry")
						.getJSONObject(i).getString("title"));
				int cat = menuItems.getJSONObject(0).getJSONArray("entry")
						.getJSONObject(i).getInt("cat_id");
				columns.add(new ColumnEntryCustomReSkin(mContext, cat, title,
						icon, 2));
			}

		}
		// Insert site_title
		columns.add(new ColumnEntrySettingsTitle(mContext, translator
				.getResource("Find...")));

		/**
		 * To display POI, like Toilets, Camping sites etc...
		 */
		if (cats != null) {
			int indexMax;
			// showALL starts true and is only ever set to true, so every category is listed. When
			// it is false, 25 categories would give indexMax = min(25, 10) = 10.
			if (showALL) {
				indexMax = cats.size();
			} else {
				indexMax = Math.min(cats.size(), NB_CHANNEL_TO_SHOW);
			}
			for (int i = 0; i < indexMax; i++) {
				HashMap<String, Object> category = cats.get(i);
				// A null map ends the list, and later categories are skipped.
				if (category == null) {
					break;
				}
				// The casts require ID to be stored as a Long and icon__id as an Integer.
				columns.add(new ColumnEntry(mContext, R.layout.menu_entry,
						(Long) category.get(Table_category.ID), translator
								.getResource((String) category.get("display")),
						(Integer) category.get("icon__id"), translator
								.getResource((String) category.get("subtitle")),
						2));
				Log.i("", "MENU ITEM " + category.get("display") + " "
						+ category.get("icon__id"));
			}
		}
		columns.add(new ColumnEntry(mContext, R.layout.menu_entry,
				CATEGORY_SHOW_ALL_POIS_ID, translator
						.getResource(CATEGORY_SHOW_ALL_POIS), 0,
				2));

		/* My vouchers */
		if (VoucherDataBase.GetInstance(mContext).hasClaimedVouchers()) {
			// These two rows are identified by the fixed ids -1000 and -1001, not by category ids.
			columns.add(new ColumnEntryCustomReSkin(mContext,
					-1000L, translator
							.getResource("My Vouchers"),
					3,
					2));
		}

		/* Nearby deals */
		if (VoucherDataBase.GetInstance(mContext).isTableExists(
				VoucherDBConstants.voucher_table_name)
				&& VoucherDataBase.GetInstance(mContext).getNearByDeals()
						.size() > 0) {
			columns.add(new ColumnEntryCustomReSkin(
					mContext,
					-1001L,
					translator
							.getResource("Nearby deals"),
					60, 2));
		}

		// Insert site_title
		columns.add(new ColumnEntrySettingsTitle(mContext, translator
				.getResource("Visit Us on...")));
		// Insert External resources
		for (int i = 0; i < menuItems.getJSONObject(2).getJSONArray("entry")
				.length(); i++) {
			int icon = menuItems.getJSONObject(2).getJSONArray("entry")
					.getJSONObject(i).getInt("icon");
			String title = translator.getResource(menuItems.getJSONObject(2)
					.getJSONArray("entry").getJSONObject(i).getString("title"));
			int cat = menuItems.getJSONObject(2).getJSONArray("entry")
					.getJSONObject(i).getInt("cat_id");
			columns.add(new ColumnEntryCustomReSkin(mContext, cat, title, icon,
					2));
		}

		// we set the columns
		_columns = columns;

		if (listeners != null) {
			for (MenuListener listener : listeners) {
				// Each listener gets its own shallow copy. The Column objects are shared, so later
				// isSelected changes show up in every copy.
				listener.onDone((ArrayList<Column>) _columns.clone());
			}
		}
		// This flag is set only after a complete build, and nothing here resets it.
		MENU_LOADED_CORRECTLY = true;

	}

	public void updateMenu() {
		menuHandler.post(updateMenu);
	}

	public ArrayList<Column> getColumns() {

		return this._columns;
	}

	public void clear() {
		if (_columns != null)
			_columns.clear();
	}

	/**
	 * Return the columns in an array
	 * 
	 * @return Column[]
	 */
	public Column[] toArray() {
		if (_columns != null)
			return _columns.toArray(new Column[_columns.size()]);
		else
			return null;
	}

	public void setListenerMenu(Column.ColumnClickOptionListener l) {
		Column.setListener(l);
	}

	/**
	 * Returns 0 both when nothing matches and when the match is the first row.
	 */
	public int getPosition(String categoryName) {
		if (_columns != null) {
			int counter = 0;
			for (Column column : _columns) {
				if (column.categoryName != null
						&& column.categoryName.equals(categoryName))
					return counter;
				counter++;
			}
		}
		return 0;
	}

	public int getPosition(long categoryID) {
		if (_columns != null) {
			int counter = 0;
			for (Column column : _columns) {
				// Only columns with a non-null categoryName can match an id.
				if (column.categoryName != null
						&& column.categoryID == categoryID)
					return counter;
				counter++;
			}
		}
		return 0;
	}

	public void setChecked(long position, String item) {
		if (_columns != null) {
			// Set all false
			for (Column column : _columns) {
				column.isSelected = false;
			}
			// An out-of-range position clears every selection and selects nothing.
			if ((_columns.size() > position) && position >= 0) {
				LogSelviFen
						.d(TAG,
								"Search is done and found on "
										+ position
										+ " which is "
										+ _columns.get((int) position).categoryName
										+ " by " + item);
				_columns.get((int) position).isSelected = true;
				// This only flips the flag. The menu is not rebuilt until update or updateMenu
				// runs.
				if (!showALL && position > NB_CHANNEL_TO_SHOW) {
					showALL = true;
				}
			}
		}
	}

	public void update() {
		if (_columns != null) {
			// The column list stays empty until the posted rebuild runs.
			_columns.clear();
		}
		updateMenu();
	}

	public void showALL() {
		showALL = true;
	}

	public interface MenuListener {
		public void onDone(ArrayList<Column> items);

		public void onStart();
	}

}

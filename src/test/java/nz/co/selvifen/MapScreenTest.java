/*
 * Runs the map activity under Robolectric against categories and POIs written straight into the
 * database, then checks what the first screen shows. startIn stores the records through the same
 * JSON parsers a poll uses and saves the last category in the preferences. Only after that does it
 * build the activity, so the first marker load already filters on that category. Results are read
 * from marker titles, the menu ListView's adapter and Robolectric's dialog list. The menu and the
 * markers appear only after posted work runs, so the tests wait on Callables through
 * TestSupport.idleUntil.
 */
package nz.co.selvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.Scanner;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.menu.Column;
import nz.co.selvifen.poi.Categories;
import nz.co.selvifen.poi.POIs;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.wicked.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The map screen: start (colours, terms dialog) and the markers of the chosen category. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/**
	 * Runs before each test, so each one starts after TestSupport.resetSingletons; the first test
	 * calls it again between its two starts.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
	}

	@Test
	public void startShowsSettingsColoursAndTermsUntilAgreed() throws Exception {
		Context context = SelviFenApplication.getAppContext();
		// The \\A delimiter matches only at the start of input, so next() returns the whole asset
		// as one string, which is parsed for the colours object the screen should use.
		JSONObject colours = new JSONObject(new Scanner(context.getAssets().open("app_settings.json")).useDelimiter("\\A").next())
				.getJSONObject("colours");
		ActivityController<SelviFenMapActivity> first = Robolectric.buildActivity(SelviFenMapActivity.class).setup();
		SelviFenMapActivity map = first.get();
		// The menu rows are built after setup returns, so the test waits for at least one adapter
		// row before it looks up the Everything row.
		TestSupport.idleUntil(menuBuilt(map), 10);
		int title = Color.parseColor(colours.getString("TITLEHIGHLIGHT"));
		assertEquals(title, ((TextView) map.findViewById(R.id.textViewMap)).getCurrentTextColor());
		assertEquals(title, ((TextView) map.findViewById(R.id.textViewAddPoi)).getCurrentTextColor());
		// row() asks the adapter for a new view of that position, so the background checked is the
		// one the adapter sets.
		View everything = row(map, "Everything");
		assertEquals(Color.parseColor(colours.getString("HIGHLIGHT")), ((ColorDrawable) everything.getBackground()).getColor());

		Dialog terms = terms();
		assertNotNull("terms dialog on a first start", terms);
		// Tapping Agree must dismiss the dialog; the activity is then destroyed so the second
		// start is a separate instance.
		TestSupport.find(terms.getWindow().getDecorView(), "Agree").performClick();
		assertFalse(terms.isShowing());
		first.pause().stop().destroy();

		TestSupport.resetSingletons();
		Robolectric.buildActivity(SelviFenMapActivity.class).setup();
		// The singletons were reset before this start, so the missing dialog shows the agreement
		// is kept somewhere that survives that reset.
		assertNull("no terms dialog once agreed", terms());
	}

	@Test
	public void showsMarkersOfSavedCategoryAndItsSubCategoriesInView() throws Exception {
		// Category 3 is Food; Hostel (category 4) and the two far POIs must stay off the map.
		GoogleMap map = mapOf(startIn(3, "Food"));
		TestSupport.idleUntil(shown(map, "Cafe"), 30);
		// Diner is in 3 directly and Cafe in 6, so this set shows sub-categories are included and
		// the far POIs are left out by the view rather than by category.
		assertEquals(set("Cafe", "Diner"), titles(map));
		Context context = SelviFenApplication.getAppContext();
		for (Marker marker : map.getMarkers()) {
			// Each POI's icon value is its category id and each category's icon__id is id % 10,
			// both 6 for Cafe and 3 for Diner, so the expected pointer drawable fits either
			// source.
			String icon = marker.getTitle().equals("Cafe") ? "pointer_6" : "pointer_3";
			int id = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
			// sameAs compares pixels, so the marker must carry the decoded drawable itself.
			assertTrue(icon, BitmapFactory.decodeResource(context.getResources(), id).sameAs(marker.getIconBitmap()));
		}
	}

	@Test
	public void menuCategorySwitchReplacesMarkersAndKeepsThoseStillShown() throws Exception {
		SelviFenMapActivity activity = startIn(3, "Food");
		GoogleMap map = mapOf(activity);
		TestSupport.idleUntil(shown(map, "Cafe"), 30);
		// The click helper needs the menu rows, which may still be loading after the markers show.
		TestSupport.idleUntil(menuBuilt(activity), 10);

		click(activity, "Accommodation");
		TestSupport.idleUntil(shown(map, "Hostel"), 30);
		assertEquals(set("Hostel"), titles(map));
		// The Hostel marker object is kept to check below that it is reused rather than removed
		// and added again.
		Marker hostel = map.getMarkers().get(0);

		// On a category change, a shown marker still in view and in the new category stays.
		click(activity, "Everything");
		TestSupport.idleUntil(shown(map, "Cafe"), 30);
		// Everything covers all categories, but the two far POIs stay off because they lie outside
		// the start view.
		assertEquals(set("Cafe", "Diner", "Hostel"), titles(map));
		assertTrue(map.getMarkers().contains(hostel));
	}

	/** Writes categories and POIs as a poll does, saves the category and starts the map. */
	private static SelviFenMapActivity startIn(long category, String name) throws Exception {
		Context context = SelviFenApplication.getAppContext();
		// Category 15, with parent 0, is the root; Food (3) and Accommodation (4) hang under it
		// and Cafes (6) under Food, so choosing 3 reaches Cafe through its parent link.
		Categories cats = new Categories(context);
		cats.extractContentFromJsonToInsert(new JSONArray("[" + cat(15, 0, "Add", 0) + "," + cat(3, 15, "Food", 519) + ","
				+ cat(6, 3, "Cafes", 516) + "," + cat(4, 15, "Accommodation", 519) + "]"));
		DataManager.GetInstance().insert(cats);
		POIs pois = new POIs();
		// Cafe is in 6, a sub-category of 3; the two Far ones are of 3 but past opposite corners of
		// the start view (NZ at zoom 5).
		pois.extractContentFromJson(new JSONArray("[" + poi(100, "Cafe", 6, -43.531, 172.631) + "," + poi(101, "Diner", 3, -43.533, 172.629)
				+ "," + poi(102, "Far", 3, -33.87, 151.21) + "," + poi(104, "Far2", 3, -52.5, 179.9) + "," + poi(103, "Hostel", 4, -43.532, 172.630)
				+ "]"));
		DataManager.GetInstance().insert(pois);
		// Both id and name are saved before the activity is built, because the activity takes the
		// saved category when it starts.
		SelviFenPreferences.saveLastCategoryID(context, category);
		SelviFenPreferences.saveLastCategory(context, name);
		return Robolectric.buildActivity(SelviFenMapActivity.class).setup().get();
	}

	/**
	 * Builds one category record with every value as a string; icon__id is id % 10, so 15 gives
	 * "5" and 3 gives "3".
	 */
	private static String cat(int id, int parent, String name, int flags) {
		return "{\"action\":\"new\",\"_id\":\"" + id + "\",\"parent__id\":\"" + parent + "\",\"icon__id\":\"" + (id % 10) + "\",\"display_full\":\""
				+ name + "\",\"subtitle\":\"\",\"flags\":\"" + flags + "\"}";
	}

	/**
	 * Builds one POI record with the coordinates as strings and category_major as a bare number;
	 * the icon value is the category id, so Cafe in 6 gets icon "6".
	 */
	private static String poi(int id, String name, int category, double lat, double lon) {
		return "{\"action\":\"new\",\"poi_id\":\"" + id + "\",\"name\":\"" + name + "\",\"latitude\":\"" + lat + "\",\"longitude\":\"" + lon
				+ "\",\"priority\":\"1\",\"address\":\"x\",\"icon\":\"" + category + "\",\"image\":\"\",\"category_major\":" + category + "}";
	}

	private static GoogleMap mapOf(SelviFenMapActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * A TreeSet makes the marker order irrelevant; two markers with one title count once.
	 */
	private static TreeSet<String> titles(GoogleMap map) {
		TreeSet<String> titles = new TreeSet<String>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	private static TreeSet<String> set(String... titles) {
		return new TreeSet<String>(java.util.Arrays.asList(titles));
	}

	/**
	 * True once any marker on the map has this title.
	 */
	private static Callable<Boolean> shown(final GoogleMap map, final String title) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return titles(map).contains(title);
			}
		};
	}

	private static Callable<Boolean> menuBuilt(final SelviFenMapActivity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) activity.findViewById(R.id.menu_listview)).getAdapter().getCount() > 0;
			}
		};
	}

	/**
	 * Returns the first position whose Column has this category name, or fails the test with the
	 * missing name instead of returning -1.
	 */
	private static int position(SelviFenMapActivity activity, String name) {
		ListView list = (ListView) activity.findViewById(R.id.menu_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((Column) list.getAdapter().getItem(i)).categoryName)) {
				return i;
			}
		}
		throw new AssertionError("no menu row " + name);
	}

	private static View row(SelviFenMapActivity activity, String name) {
		ListView list = (ListView) activity.findViewById(R.id.menu_listview);
		// A null convertView makes the adapter inflate and bind a fresh row for that position.
		return list.getAdapter().getView(position(activity, name), null, list);
	}

	/** Taps the menu row on the real ListView. */
	private static void click(SelviFenMapActivity activity, String name) {
		ListView list = (ListView) activity.findViewById(R.id.menu_listview);
		int position = position(activity, name);
		// performItemClick passes the row, its position and the adapter's item id to the list's
		// OnItemClickListener, as a real tap would.
		list.performItemClick(row(activity, name), position, list.getAdapter().getItemId(position));
	}

	/** The showing dialog with an "Agree" button, or null. */
	private static Dialog terms() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ShadowDialog.getShownDialogs can still hold the dialog agreed on an earlier start,
			// so only a dialog that is still showing and has an Agree button counts.
			if (dialog.isShowing() && TestSupport.find(dialog.getWindow().getDecorView(), "Agree") != null) {
				return dialog;
			}
		}
		return null;
	}

}

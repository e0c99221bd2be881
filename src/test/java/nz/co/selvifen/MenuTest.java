/*
 * Drives the map activity through its menu ListView, its buttons and marker clicks, against a
 * server started for each test and a user placed at LAT, LON. open builds the activity, agrees to
 * the terms if asked and waits for the whole menu. polled waits for a poll and the category rows
 * it brings; here and assertMarkers wait for the marker load that a click starts. Results are read
 * from the adapter's Column items, the GoogleMap's markers and circles, the preferences,
 * Robolectric's started intents, the last Flurry event and the newest event_tracking row of the
 * user_input table. The private activity fields lastClicked and isBusyLoading are read through
 * reflection.
 */
package nz.co.selvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nz.co.decorator.Decorator;
import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.deal.Deal;
import nz.co.selvifen.deal.VoucherDataBase;
import nz.co.selvifen.menu.Column;
import nz.co.selvifen.menu.MenuAdapter;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.reskin.CustomAboutUs;
import nz.co.selvifen.reskin.CustomListView;
import nz.co.selvifen.util.SettingsManager;
import nz.co.selvifen.view.Profile;
import nz.co.wicked.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** The map's sliding menu, its rows and actions, and the map's own controls. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * The user's position, placed before each test; the camera and circle checks compare against
	 * it.
	 */
	private static final double LAT = -41.2905, LON = 174.7780;
	/** The places in view around the user (zoom 15), all categories */
	private static final String[] AROUND = { "Cuba Street Espresso", "Frank Kitts Park Toilets", "Harbourside Fish Kitchen",
			"Selvi Fen Gallery" };
	/**
	 * The rows every built menu ends with; rows(String...) appends them to each expected list.
	 */
	private static final List<String> LINKS = Arrays.asList("Visit Us on...", "Twitter", "Facebook", "Instagram", "Website", "Feedback");

	private StandInServer server;
	private Context ctx;
	private ActivityController<SelviFenMapActivity> controller;
	private SelviFenMapActivity map;
	private GoogleMap gmap;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		// Cleared so an assertion on FlurryAgent.lastEvent sees only an event logged by this test.
		FlurryAgent.lastEvent = null;
		server = TestSupport.startServer();
		ctx = SelviFenApplication.getAppContext();
		TestSupport.placeUser(LAT, LON);
	}

	@After
	public void tearDown() {
		// Stops the server that setUp started for this test.
		server.stop();
	}

	@Test
	public void menuShowsEveryRowInOrderWithTheSavedCategoryMarkedAndTheCategoriesOfAPoll() throws Exception {
		// Category 4 is Accommodation; it is saved before the start so its row is the one marked
		// once the poll brings it.
		SelviFenPreferences.saveLastCategoryID(ctx, 4);
		// With a claimed deal, My Vouchers and Nearby deals are in the menu even before any poll;
		// without one, actionRowsOpenWhatTheyNameAndRecordTheTap finds neither.
		VoucherDataBase.GetInstance(ctx).claim(new Deal(9, 100, "Free cake", "", -41.2935, 174.7753));
		open();
		// Before the first poll there are no category rows, only the header rows, Everything, the
		// voucher rows and the links.
		assertEquals(rows("About us", "Our story", "Find...", "Everything", "My Vouchers", "Nearby deals"), rows());
		polled();
		assertEquals(rows("About us", "Our story", "Find...", "Food", "Accommodation", "Activities & tours", "Toilets", "Everything",
				"My Vouchers", "Nearby deals"), rows());
		int marked = pos("Accommodation");
		for (int i = 0; i < menu().getCount(); i++) {
			// Every row except the saved category must be unselected; the row text is the message,
			// so a failure names the row.
			assertEquals(rows().get(i), i == marked, column(i).isSelected);
		}
		View row = row(marked);
		assertEquals(0xFF2E7D32, ((ColorDrawable) row.getBackground()).getColor());
		assertNotNull(((ImageView) row.findViewById(R.id.menuEntryIcon)).getDrawable());
		TextView subtitle = (TextView) row.findViewById(R.id.menuEntrySubtitle);
		assertEquals("Campgrounds, hostels and motels", subtitle.getText().toString());
		assertEquals(View.VISIBLE, subtitle.getVisibility());
		// Rows without a subtitle hide it, and the Visit Us on... header has no button, unlike
		// Find....
		assertEquals(View.GONE, row(pos("Everything")).findViewById(R.id.menuEntrySubtitle).getVisibility());
		assertEquals(View.GONE, row(pos("Visit Us on...")).findViewById(R.id.menuTitleButton).getVisibility());

		// most-chosen first: a rebuild puts Toilets ahead, the mark stays on Accommodation
		DataManager.GetInstance().hasSelectedCategory(8);
		((MenuAdapter) menu().getAdapter()).notifyDataSetInvalidated();
		// Idling the main looper lets the invalidated adapter finish rebuilding before rows()
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rows("About us", "Our story", "Find...", "Toilets", "Food", "Accommodation", "Activities & tours", "Everything",
				"My Vouchers", "Nearby deals"), rows());
		assertTrue(column(pos("Accommodation")).isSelected);

		// a second menu, as a screen made anew builds, leaves the first one's rows alone
		Object first = menu().getAdapter().getItem(0);
		new MenuAdapter(map, "", 0);
		shadowOf(Looper.getMainLooper()).idle();
		// assertSame checks the very object, so a second adapter that replaced the first list's
		// items would fail here.
		assertSame(first, menu().getAdapter().getItem(0));

		// the claimed deal's place is gone: My Vouchers shows nothing and leaves the camera
		double[] camera = camera();
		// POI 100 is the place of the deal claimed above, so My Vouchers finds nothing to show.
		DataManager.GetInstance().getDatabase().delete("poi", "_id = 100", null);
		clickRow("My Vouchers");
		loaded();
		assertTrue(gmap.getMarkers().isEmpty());
		// The camera's centre and zoom must stay within 1e-9, so any move on an empty result
		// fails.
		assertArrayEquals(camera, camera(), 1e-9);
	}

	@Test
	public void categoryRowsAndEverythingFilterTheMarkersAndTheChoiceIsKeptForTheNextStart() throws Exception {
		open();
		polled();
		// here centres on the user, so the markers around LAT, LON are the ones in view.
		here();
		clickRow("Toilets");
		assertMarkers("Frank Kitts Park Toilets");
		// Toilets is category 8; the choice is saved as the last category at once.
		assertEquals(8, SelviFenPreferences.getLastCategoryID(ctx));
		clickRow("Everything");
		assertMarkers(AROUND);
		// Everything is saved as category 0.
		assertEquals(0, SelviFenPreferences.getLastCategoryID(ctx));

		map.findViewById(R.id.ImageViewMenuButton).performClick();
		assertTrue(map.isMenuShowing());
		clickRow("Food");
		assertFalse(map.isMenuShowing());
		// The tap is logged as an event_tracking row carrying the chosen category id.
		assertTracked(3);
		assertMarkers("Cuba Street Espresso", "Harbourside Fish Kitchen");
		assertEquals(3, SelviFenPreferences.getLastCategoryID(ctx));
		assertEquals("Food", SelviFenPreferences.getLastCategory(ctx));
		assertTrue(column(pos("Food")).isSelected);

		// the next start: the same filter, Food marked, the two chosen categories first
		controller.pause().stop().destroy();
		// The reset makes the next open behave like a new start; the saved category and the two
		// choices are what the checks below expect to carry over.
		TestSupport.resetSingletons();
		open();
		here();
		assertMarkers("Cuba Street Espresso", "Harbourside Fish Kitchen");
		// Rows 0 to 2 are the header rows, so indexes 3 and 4 hold the two chosen categories; each
		// was chosen once, and they are compared as a set, so the test does not fix their order.
		assertEquals(new TreeSet<String>(Arrays.asList("Food", "Toilets")), new TreeSet<String>(rows().subList(3, 5)));
		// No deal was claimed in this test, so there is no My Vouchers row and Nearby deals
		// follows Everything.
		assertEquals(Arrays.asList("Accommodation", "Activities & tours", "Everything", "Nearby deals"), rows().subList(5, 9));
		assertTrue(column(pos("Food")).isSelected);
	}

	@Test
	public void actionRowsOpenWhatTheyNameAndRecordTheTap() throws Exception {
		open();
		// Before a poll and without a claim, neither voucher row is in the menu.
		assertFalse(rows().contains("My Vouchers") || rows().contains("Nearby deals"));
		// Each pair is an action row's negative category id and what its tap should start: an
		// activity class, or the data string of a view intent, with -4 sent through a chooser.
		Object[][] actions = { { -1, CustomAboutUs.class }, { -9, OurStoryActivity.class }, { -2, "https://twitter.com/selvifen" },
				{ -3, "https://facebook.com/selvifen" }, { -6, "https://instagram.com/selvifen" }, { -5, "https://selvifen.co.nz" },
				{ -4, "mailto:feedback@selvifen.co.nz?subject=Feedback" } };
		for (Object[] action : actions) {
			int id = (Integer) action[0];
			int at = -1;
			for (int i = 0; i < menu().getCount(); i++) {
				// Keeps the last row whose Column has a name and this id; header rows have a null
				// name and are skipped.
				at = column(i).categoryName != null && column(i).categoryID == id ? i : at;
			}
			FlurryAgent.lastEvent = null;
			// The menu is opened before every tap, so the later check that the tap closed it means
			// something.
			map.findViewById(R.id.ImageViewMenuButton).performClick();
			menu().performItemClick(row(at), at, at);
			Intent next = shadowOf(map).getNextStartedActivity();
			if (action[1] instanceof Class) {
				assertEquals(((Class<?>) action[1]).getName(), next.getComponent().getClassName());
			} else {
				// The feedback row wraps a SENDTO intent in a chooser, so the inner intent is
				// taken from EXTRA_INTENT before its action and data are checked.
				if (id == -4) {
					assertEquals(Intent.ACTION_CHOOSER, next.getAction());
					next = next.getParcelableExtra(Intent.EXTRA_INTENT);
				}
				assertEquals(id == -4 ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, next.getAction());
				assertEquals(action[1], next.getDataString());
			}
			assertEquals("Menu_tap", FlurryAgent.lastEvent);
			assertTracked(id);
			assertFalse(map.isMenuShowing());
		}
		// Action rows leave the saved category at 0.
		assertEquals(0, SelviFenPreferences.getLastCategoryID(ctx));

		Activity about = Robolectric.buildActivity(CustomAboutUs.class).setup().get();
		// The about screen's content view holds the WebView as its first child; the data it loaded
		// must equal the settings' pages.about text.
		WebView page = (WebView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(SettingsManager.GetInstance(ctx).getSettings().getJSONObject("pages").getString("about"),
				shadowOf(page).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void myVouchersShowTheClaimedDealsAndNearbyDealsDrawTheDealRadius() throws Exception {
		open();
		polled();
		here();
		// claim the deal shown at the bottom; back on the map the menu is built again
		((ViewGroup) map.findViewById(R.id.linearLayoutDealHolder)).getChildAt(0).performClick();
		controller.pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rows("About us", "Our story", "Find...", "Food", "Accommodation", "Activities & tours", "Toilets", "Everything",
				"My Vouchers", "Nearby deals"), rows());

		clickRow("My Vouchers");
		// My Vouchers is logged with category id -1000.
		assertTracked(-1000);
		assertMarkers("Cuba Street Espresso");
		double[] camera = camera();
		// The camera is centred on the claimed deal's place and zoomed past 18.
		assertEquals(-41.2935, camera[0], 1e-4);
		assertEquals(174.7753, camera[1], 1e-4);
		assertTrue(camera[2] > 18);

		clickRow("Nearby deals");
		assertMarkers("Cuba Street Espresso", "Te Aro Backpackers", "Wellington Cable Car");
		// Nearby deals draws exactly one circle of radius 5000 round the user, and the camera
		// centres on the user at zoom 9.
		Circle circle = gmap.getCircles().get(0);
		assertEquals(1, gmap.getCircles().size());
		assertEquals(5000, circle.getRadius(), 0);
		assertEquals(LAT, circle.getCenter().latitude, 1e-9);
		assertEquals(LON, circle.getCenter().longitude, 1e-9);
		camera = camera();
		assertEquals(LAT, camera[0], 1e-3);
		assertEquals(9, camera[2], 0.01);

		clickRow("Everything");
		// Leaving Nearby deals removes its circle.
		assertTrue(gmap.getCircles().isEmpty());

		// with no location fix the deals show without their radius
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		clickRow("Nearby deals");
		assertMarkers("Cuba Street Espresso", "Te Aro Backpackers", "Wellington Cable Car");
		assertTrue(gmap.getCircles().isEmpty());
	}

	@Test
	public void theFindButtonOpensTheCategorySearchAndItsResultFiltersTheMap() throws Exception {
		open();
		polled();
		here();
		map.findViewById(R.id.ImageViewMenuButton).performClick();
		// Find... is the header row whose title button is visible; a click on that button starts
		// the category search, not an item click.
		View find = row(pos("Find...")).findViewById(R.id.menuTitleButton);
		assertEquals(View.VISIBLE, find.getVisibility());
		find.performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult search = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(SelectCategoryActivity.class.getName(), search.intent.getComponent().getClassName());
		// 1232 is the request code of the category search; receiveResult below answers it through
		// onActivityResult.
		assertEquals(1232, search.requestCode);

		// The result carries a name and an id, and both are saved as the last category, as a menu
		// tap saves them.
		shadowOf(map).receiveResult(search.intent, Activity.RESULT_OK,
				new Intent().putExtra("category", "Food").putExtra("categoryID", 3L));
		assertMarkers("Cuba Street Espresso", "Harbourside Fish Kitchen");
		assertEquals(3, SelviFenPreferences.getLastCategoryID(ctx));
		assertEquals("Food", SelviFenPreferences.getLastCategory(ctx));
		// One second of idling lets the posted menu update mark the chosen row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(column(pos("Food")).isSelected);
		assertFalse(map.isMenuShowing());

		// a category without a name filters on no category
		shadowOf(map).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("categoryID", 3L));
		// loaded waits for the marker load to end, since an empty marker list would otherwise pass
		// before the load began.
		loaded();
		assertTrue(gmap.getMarkers().isEmpty());
	}

	@Test
	public void theMapControlsToggleTheMenuAndTheMapTypeFindTheUserAndOpenTheList() throws Exception {
		open();
		polled();
		ImageView type = (ImageView) map.findViewById(R.id.imageViewMapType);
		// Each click on the map type button flips between satellite and normal and swaps the
		// button's drawable to match.
		type.performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, gmap.getMapType());
		assertEquals(R.drawable.yha_google_satellite_view_button, shadowOf(type.getDrawable()).getCreatedFromResId());
		type.performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, gmap.getMapType());
		assertEquals(R.drawable.yha_google_map_view_button, shadowOf(type.getDrawable()).getCreatedFromResId());

		View button = map.findViewById(R.id.ImageViewMenuButton);
		button.performClick();
		assertTrue(map.isMenuShowing());
		button.performClick();
		assertFalse(map.isMenuShowing());
		// onKeyDown returns true for the menu key, and each press toggles the menu as the button
		// does.
		assertTrue(map.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(map.isMenuShowing());
		map.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(map.isMenuShowing());

		// The camera is first moved to the whole-country view, so the check below shows that
		// here() moved it.
		gmap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(SelviFenMapActivity.NEW_ZEALAND));
		here();
		double[] camera = camera();
		assertEquals(LAT, camera[0], 1e-3);
		assertEquals(LON, camera[1], 1e-3);
		// here() centres on the user at zoom 15.
		assertEquals(15, camera[2], 0.01);

		map.findViewById(R.id.LinearLayoutToListView).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult list = shadowOf(map).getNextStartedActivityForResult();
		// 1434 is the request code of the list screen; the user's latitude goes in as a string
		// extra.
		assertEquals(1434, list.requestCode);
		assertEquals(String.valueOf(LAT), list.intent.getStringExtra("USERLAT"));
		// The list activity is built from the very intent the map started, so it gets the same
		// extras.
		ActivityController<CustomListView> listController = Robolectric.buildActivity(CustomListView.class, list.intent).setup();
		ListView places = (ListView) listController.get().findViewById(R.id.listViewCustom);
		assertEquals(1, places.getCount());
		assertEquals("Selvi Fen Gallery", places.getItemAtPosition(0));
		listController.get().onBackPressed();
		// Back on the list returns category 116 as a CAT extra, and the map filters to it once the
		// result is delivered.
		assertEquals(116L, shadowOf(listController.get()).getResultIntent().getLongExtra("CAT", -1));
		shadowOf(map).receiveResult(list.intent, shadowOf(listController.get()).getResultCode(), shadowOf(listController.get()).getResultIntent());
		assertMarkers("Selvi Fen Gallery");
	}

	@Test
	public void theInfoAndMenuPopupsShowAfterAgreeingToTheTerms() throws Exception {
		// The build type is changed only for the start and put back to 1 in finally, so it is
		// restored even if open throws.
		Decorator.GetInstance(ctx).currentBuildType = 9877;
		// The stored open_count is set to 1 before the start; both popups are expected in this
		// state.
		ctx.getSharedPreferences("selvifen", Context.MODE_PRIVATE).edit().putInt("open_count", 1).commit();
		try {
			open();
		} finally {
			Decorator.GetInstance(ctx).currentBuildType = 1;
		}
		// The main looper clock is advanced three seconds before the popups are looked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		List<View> popups = popups();
		// The info popup comes first and the menu popup second, in the order the window manager
		// lists their roots.
		assertEquals(2, popups.size());
		View info = popups.get(0).findViewById(R.id.popup);
		assertNotNull(info);
		assertNotNull(popups.get(1).findViewById(R.id.yha_popup));
		info.findViewById(R.id.buttonClosePopUp).performClick();
		popups.get(1).findViewById(R.id.yha_popup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing the info popup with its button and tapping the menu popup must remove both
		// windows.
		assertTrue(popups().isEmpty());
	}

	@Test
	public void aMarkerTapIsRecordedAndItsInfoWindowOpensTheProfile() throws Exception {
		open();
		polled();
		here();
		Marker cafe = null;
		for (Marker marker : gmap.getMarkers()) {
			cafe = marker.getTitle().equals("Cuba Street Espresso") ? marker : cafe;
		}
		// clickMarker returns the click listener's answer; false means the tap is not consumed, so
		// the map's own handling, such as the info window, still runs.
		assertFalse(gmap.clickMarker(cafe));
		java.lang.reflect.Field clicked = SelviFenMapActivity.class.getDeclaredField("lastClicked");
		clicked.setAccessible(true);
		// lastClicked holds the POI id of the tapped marker, 100 for this place.
		assertEquals(100L, clicked.getLong(map));
		assertEquals("Poi_marker_tap", FlurryAgent.lastEvent);
		JSONObject event = lastTracked();
		assertEquals("poi_marker_tap", event.getString("what"));
		assertEquals(100, event.getLong("poi_id"));

		gmap.clickInfoWindow(cafe);
		Intent profile = shadowOf(map).getNextStartedActivity();
		assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
		assertEquals(100L, profile.getLongExtra("POI_ID", -1));
		// The profile gets the POI id and its category, 116.
		assertEquals(116L, profile.getLongExtra("CAT", -1));
		assertEquals("poi_profile_shown", lastTracked().getString("what"));
	}

	/** Builds the map (agreeing to the terms when asked) and waits for the menu. */
	private void open() throws Exception {
		controller = Robolectric.buildActivity(SelviFenMapActivity.class).setup();
		map = controller.get();
		Dialog terms = ShadowDialog.getLatestDialog();
		// getLatestDialog can be null, or a dialog without an Agree button, so Agree is clicked
		// only when both exist and the dialog is still showing.
		View agree = terms == null ? null : TestSupport.find(terms.getWindow().getDecorView(), "Agree");
		if (agree != null && terms.isShowing()) {
			agree.performClick();
		}
		gmap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Feedback is the last link row, so its presence means the whole menu is built.
		TestSupport.idleUntil(() -> rows().contains("Feedback"), 10);
	}

	/** Waits for the map's first poll and the menu it rebuilds. */
	private void polled() throws Exception {
		// Needs both the server counting a poll and the Food row that the poll's categories add to
		// the menu.
		TestSupport.idleUntil(() -> server.polls() > 0 && rows().contains("Food"), 30);
	}

	/** Runs the map's pending marker load to its end. */
	private void loaded() throws Exception {
		// The one-second idle runs posted work first, so a load can start; the wait then ends when
		// the private isBusyLoading flag reads false.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		java.lang.reflect.Field busy = SelviFenMapActivity.class.getDeclaredField("isBusyLoading");
		busy.setAccessible(true);
		TestSupport.idleUntil(() -> !busy.getBoolean(map), 10);
	}

	/** The current-location button, then the markers around. */
	private void here() throws Exception {
		map.findViewById(R.id.button_current_location).performClick();
		// Returns once any marker shows, not all of them; assertMarkers waits for the exact set.
		TestSupport.idleUntil(() -> !gmap.getMarkers().isEmpty(), 30);
	}

	private ListView menu() {
		return (ListView) map.findViewById(R.id.menu_listview);
	}

	private Column column(int i) {
		return (Column) menu().getAdapter().getItem(i);
	}

	private View row(int i) {
		return menu().getAdapter().getView(i, null, menu());
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < menu().getCount(); i++) {
			// Rows with a category name keep their title in menuEntryTitle; header rows such as
			// Find... have a null name and keep it in menuTitleText.
			TextView title = (TextView) row(i).findViewById(column(i).categoryName != null ? R.id.menuEntryTitle : R.id.menuTitleText);
			rows.add(title.getText().toString());
		}
		return rows;
	}

	private static List<String> rows(String... first) {
		List<String> rows = new ArrayList<String>(Arrays.asList(first));
		rows.addAll(LINKS);
		return rows;
	}

	private int pos(String title) {
		// -1 when no row has this title.
		return rows().indexOf(title);
	}

	private void clickRow(String title) {
		int at = pos(title);
		// The position is passed as the item id too.
		menu().performItemClick(row(at), at, at);
	}

	private Set<String> markers() {
		Set<String> titles = new TreeSet<String>();
		for (Marker marker : gmap.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	private void assertMarkers(String... titles) throws Exception {
		Set<String> want = new TreeSet<String>(Arrays.asList(titles));
		try {
			// If idleUntil gives up with an AssertionError, the sets are compared once more with
			// assertEquals, so the failure shows the expected and actual titles.
			TestSupport.idleUntil(() -> want.equals(markers()), 10);
		} catch (AssertionError e) {
			assertEquals(want, markers());
		}
	}

	/** Centre latitude, longitude and zoom of the camera, from the visible region. */
	private double[] camera() {
		VisibleRegion region = gmap.getProjection().getVisibleRegion();
		// A view not yet laid out has width 0, so 320 is used then; Math.max keeps a negative
		// width out.
		int width = Math.max(map.findViewById(R.id.map).getWidth(), 0);
		double span = region.farRight.longitude - region.nearLeft.longitude;
		// At zoom z a 256-pixel tile spans 360 / 2^z degrees, so z = log2(width * 360 / 256 /
		// span); with width 320 that is 450 / span, and a span of 0.01373 degrees gives
		// log2(32768) = 15.
		return new double[] { (region.farRight.latitude + region.nearLeft.latitude) / 2,
				(region.farRight.longitude + region.nearLeft.longitude) / 2,
				Math.log((width > 0 ? width : 320) * 360.0 / 256 / span) / Math.log(2) };
	}

	private static JSONObject lastTracked() throws Exception {
		// Reads the newest event_tracking row by _id and parses it as JSON; returns null when
		// there is none.
		Cursor cursor = DataManager.GetInstance().getDatabase()
				.rawQuery("select json from user_input where type = 'event_tracking' order by _id desc limit 1", null);
		try {
			return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The newest tracked event must be a menu tap with this category id.
	 */
	private static void assertTracked(long categoryId) throws Exception {
		JSONObject event = lastTracked();
		assertEquals("menu_tap", event.getString("what"));
		assertEquals(categoryId, event.getLong("category_id"));
	}

	/** The root views of the popup windows showing. */
	private static List<View> popups() {
		List<View> popups = new ArrayList<View>();
		android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View root = windows.getRootView(name);
			// WindowManagerGlobal lists every root view; the roots that PopupWindow creates have
			// class names containing PopupWindow, which leaves out activity and dialog windows.
			if (root.getClass().getName().contains("PopupWindow")) {
				popups.add(root);
			}
		}
		return popups;
	}

}

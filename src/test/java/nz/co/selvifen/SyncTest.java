/*
 * Robolectric tests that run the app's poll cycle against the server that TestSupport starts for
 * each test, then check the SQLite tables, the preferences, the map activity's views, the markers,
 * the dialogs and the notifications. setUp resets the singletons and starts a fresh server, and
 * tearDown stops it and restores the default time zone, which the background test replaces. A poll
 * starts either through an Extractor with a counting TaskCallback or through PollManager. Each
 * test then idles the main looper with TestSupport.idleUntil until a condition on the counter, the
 * views or the notifications holds.
 */
package nz.co.selvifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.menu.Column;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.task.TaskCallback;
import nz.co.selvifen.util.APP_CONSTANTS;
import nz.co.selvifen.util.AppWatcher;
import nz.co.selvifen.util.FileWrite;
import nz.co.selvifen.util.PushNotificationManager;
import nz.co.wicked.R;

import org.json.JSONArray;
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

/** The poll against the server stand-in: download, paging, upload, deals, message, map, background. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * One test stops this server and starts another in its place, so tearDown always stops the
	 * newest one.
	 */
	private StandInServer server;
	private Context context;
	/**
	 * Captured when JUnit builds the instance, which is before any test body changes the default,
	 * so tearDown can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		// Runs before the context is read and the server is started, so both see state reset for
		// this test.
		TestSupport.resetSingletons();
		context = SelviFenApplication.getAppContext();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void firstPollFillsTheDatabaseAndTheNextAsksOnlyForWhatCameAfter() throws Exception {
		// Queued before the first poll; that poll leaves user_comment empty, and the second poll
		// is the one that brings the comment back down.
		DataManager.GetInstance().addComment("Great flat white", 0, 100, 1773100000L, 1);
		// A one-element array lets the anonymous callbacks change the count; poll waits for a rise
		// over the value it saw on entry, so one array serves for many polls.
		final int[] done = new int[1];
		poll(done);
		assertEquals("1001", SelviFenPreferences.getUserID(context));
		assertEquals(25, SelviFenPreferences.getUpdateID(context));
		assertEquals("25", query("select update_id from status"));
		assertEquals("10", query("select count(*) from cat"));
		assertEquals("Food", query("select display_full from cat where _id = 3"));
		assertEquals("Activities & tours", query("select display_full from cat where _id = 5"));
		// Eleven places stay: the server's changes must not leave place 109, which the next
		// asserts check in both tables.
		assertEquals("11", query("select count(*) from poi"));
		assertEquals("Daily 7am-5pm", query("select hours from poi where _id = 100"));
		assertEquals("-41.2935", query("select latitude from poi where _id = 100"));
		assertEquals("0", query("select count(*) from poi where _id = 109"));
		assertEquals("0", query("select count(*) from poicat where poi__id = 109"));
		// Ordering by major descending puts the major category first, so "6:1,3:0" reads as
		// category 6 major and category 3 minor for place 100.
		assertEquals("6:1,3:0", query("select group_concat(cat__id || ':' || major) from (select * from poicat where poi__id = 100 order by major desc)"));
		// The second sort key fixes the order among minor categories, which major alone leaves
		// open.
		assertEquals("7:1,4:0,10:0", query("select group_concat(cat__id || ':' || major) from (select * from poicat where poi__id = 103 order by major desc, cat__id)"));
		assertEquals("0", query("select count(*) from user_comment"));

		// A row lost locally stays lost: the second poll brings only the comment published since.
		DataManager.GetInstance().getDatabase().delete("poi", "_id = 101", null);
		poll(done);
		// The server counts requests across the whole test, so 2 means each call to poll made
		// exactly one request.
		assertEquals(2, server.polls());
		assertEquals(26, SelviFenPreferences.getUpdateID(context));
		assertEquals("0", query("select count(*) from poi where _id = 101"));
		assertEquals("100|Great flat white|", query("select poi_id || '|' || comment_text_en || '|' || reply_text_en from user_comment"));
		assertEquals("1001", SelviFenPreferences.getUserID(context));
	}

	@Test
	public void fullPagesPollAgainWithTheNewCommentsAndTheNextScheduledPollStillRuns() throws Exception {
		server.setPageSize(2);
		for (int i = 1; i <= 4; i++) {
			DataManager.GetInstance().addComment("Comment " + i, 0, 100, 1773100000L, 1);
		}
		final int[] done = new int[1];
		// The callback is set on the PollManager singleton before start; the later asserts show it
		// fires once per chain of pages, not once per page.
		PollManager.GetInstance(context).setCallback(counter(done));
		PollManager.GetInstance(context).start();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return done[0] > 0;
			}
		}, 60);
		// 25 changes, 2 a page, and the 4 comments that the first poll took up go with the last
		// page: 13 polls, and the caller hears of the last one only.
		assertEquals(13, server.polls());
		assertEquals(1, done[0]);
		// 29 is the 25 changes plus the 4 comments that came back with the last page.
		assertEquals(29, SelviFenPreferences.getUpdateID(context));
		assertEquals("4", query("select count(*) from user_comment"));
		assertEquals("11", query("select count(*) from poi"));
		assertEquals("0", query("select count(*) from poi where _id = 109"));
		assertEquals("Activities & tours", query("select display_full from cat where _id = 5"));

		// Advancing the main looper by POLL_TIME is what fires the next scheduled poll; no real
		// time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(APP_CONSTANTS.POLL_TIME));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return done[0] > 1;
			}
		}, 30);
		assertEquals(14, server.polls());

		// A full page of places that the phone has already changes nothing: the chain ends there.
		SelviFenPreferences.setUpdateID(context, 10);
		// With the update id set back to 10, the next page holds places already stored; the count
		// going from 14 to 15 shows one request and no follow-up page.
		poll(done);
		assertEquals(15, server.polls());
	}

	@Test
	public void queuedInputsGoUpInOnePollAndWaitWhileTheServerIsAway() throws Exception {
		DataManager data = DataManager.GetInstance();
		data.addComment("Lovely staff", 1001, 100, 1773100000L, 1);
		DataManager.addNewPOI("Night Market", -41.2925, 174.7765, 3, Arrays.asList(4));
		DataManager.reportProblem(102, "It moved to Ghuznee Street", "wrong address");
		GeoZoneTracker.trackEvent("Poi_profile_shown", "map", 105);
		// Five inputs are now queued: a comment, a new place, a problem report, a tracked event
		// and a photo.
		long photoId = data.addPhoto("105", "Top station", 1773100000L);
		// Any bytes will do here; the later assertArrayEquals checks that the server gets them
		// unchanged.
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 13, 10, 45, 45, 0, (byte) 0xFF, (byte) 0xD9 };
		// The file is named image-<photo id>.jpg, the same name the server is expected to report
		// for the upload.
		FileOutputStream out = new FileOutputStream(FileWrite.loadFileFromStorage(context, "image-" + photoId + ".jpg"));
		out.write(jpeg);
		out.close();

		server.stop();
		final int[] done = new int[1];
		// With the server down the poll fails, but counter counts failures too, so this call still
		// returns; all five inputs stay unsent.
		poll(done);
		assertEquals("5", query("select count(*) from user_input where isSent = 0"));

		server = TestSupport.startServer();
		poll(done);
		// The new server counts from zero, so 1 means every queued input went up in a single
		// request.
		assertEquals(1, server.polls());
		assertEquals("Lovely staff", server.received("comment").get(0).getString("user_comment"));
		JSONObject poi = server.received("poi").get(0);
		assertEquals("Night Market", poi.getString("name"));
		assertEquals(3, poi.getInt("category_major"));
		assertEquals("[4]", poi.getJSONArray("category_others").toString());
		assertEquals("wrong address", server.received("problem").get(0).getString("problem"));
		JSONObject event = server.received("event_tracking").get(0);
		// Tracked as "Poi_profile_shown", the event arrives lower-cased.
		assertEquals("poi_profile_shown", event.getString("what"));
		assertEquals(105, event.getLong("poi_id"));
		assertEquals("Top station", server.received("photo").get(0).getString("photo_title"));
		assertEquals(Arrays.asList("image-" + photoId + ".jpg"), server.photoNames());
		assertArrayEquals(jpeg, server.photos().get(0));
		// Once the upload succeeds, the rows are removed, not just marked as sent.
		assertEquals("0", query("select count(*) from user_input"));
	}

	@Test
	public void commentsOfOneReplyKeepTheirOwnColumns() throws Exception {
		DataManager data = DataManager.GetInstance();
		// org.json accepts single-quoted strings, so these arrays parse as written.
		data.handleComments(new JSONArray("[{'action':'new','_id':'1','poi_id':'100','user_id':'5','comment_text_en':'Best coffee',"
				+ "'reply_text_en':'Thank you!','modified':'2026-03-01','rating':'1'},"
				+ "{'action':'new','_id':'2','poi_id':'100','user_id':'6','comment_text_en':'Too busy','modified':'2026-03-02','rating':'-1'}]"));
		// Going by these asserts, each row of getPOIComments holds the comment text, the reply and
		// the modified date at indexes 0, 1 and 2.
		assertEquals("Thank you!", data.getPOIComments(100, context)[0][1]);
		// The second comment has no reply_text_en key, and its reply comes back as an empty
		// string, not null.
		assertEquals("", data.getPOIComments(100, context)[1][1]);

		data.handleComments(new JSONArray("[{'action':'update','_id':'1','poi_id':'100','user_id':'5','comment_text_en':'Still the best',"
				+ "'reply_text_en':'','modified':'2026-03-03','rating':'1'},{'action':'delete','_id':'2'}]"));
		String[][] comments = data.getPOIComments(100, context);
		// The update rewrites comment 1 in place and the delete removes comment 2, leaving one
		// row.
		assertEquals(1, comments.length);
		assertEquals("Still the best", comments[0][0]);
		assertEquals("2026-03-03", comments[0][2]);
	}

	@Test
	public void theMapPollsAfterSevenSecondsShowsWhatItBroughtAndPollsEveryPollTime() throws Exception {
		SelviFenPreferences.setTermsVersionNoAgreed(3);
		setDeviceLocation(-41.2905, 174.7780);
		ActivityController<SelviFenMapActivity> controller = Robolectric.buildActivity(SelviFenMapActivity.class).setup();
		final SelviFenMapActivity map = controller.get();
		final GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		final LinearLayout deals = (LinearLayout) map.findViewById(R.id.linearLayoutDealHolder);
		// Before the first poll the database has no categories, so the menu lacks Food.
		assertTrue(menuNames(map).indexOf("Food") < 0);

		// Idling 6.8 s of looper time plus a short real sleep for worker threads still gives no
		// request, so the map's first poll waits longer than that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6800));
		Thread.sleep(300);
		assertEquals(0, server.polls());
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return deals.getChildCount() > 0;
			}
		}, 30);
		assertEquals(1, server.polls());
		assertEquals(View.VISIBLE, deals.getVisibility());
		assertTrue(((TextView) deals.getChildAt(0)).getText().toString().startsWith("Two coffees for one"));
		assertTrue(menuNames(map).containsAll(Arrays.asList("Food", "Accommodation", "Activities & tours", "Toilets")));
		// The poll fills the menu and the deals, but markers only appear once the map moves.
		assertTrue(googleMap.getMarkers().isEmpty());

		// The map moves: the places come, and the server's message shows once.
		map.findViewById(R.id.button_current_location).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !googleMap.getMarkers().isEmpty();
			}
		}, 30);
		// The title is kept so it can be matched later against the place id in the tracked
		// marker-tap event.
		String tapped = googleMap.getMarkers().get(0).getTitle();
		assertTrue(titles(googleMap).contains("Cuba Street Espresso"));
		// The tap is queued as an input and only goes up with the next scheduled poll.
		googleMap.clickMarker(googleMap.getMarkers().get(0));

		// The message is not shown again, on resume or on the next move, here to Auckland, far
		// from every deal.
		controller.pause().resume();
		setDeviceLocation(-36.85, 174.764);
		map.findViewById(R.id.button_current_location).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Counts every alert shown since setup, so 1 proves the message showed neither on resume
		// nor after the second move.
		assertEquals(1, messagesShown("Welcome to Selvi Fen! Find places to eat, sleep and explore around New Zealand."));

		// Half a minute before POLL_TIME there is no poll yet; the next one takes the marker tap
		// up, and its reply has no deals.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(APP_CONSTANTS.POLL_TIME - 30000));
		// The real sleep gives worker threads time to start a request if one were due.
		Thread.sleep(300);
		assertEquals(1, server.polls());
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return deals.getChildCount() == 0;
			}
		}, 30);
		assertEquals(2, server.polls());
		assertEquals(View.GONE, deals.getVisibility());
		JSONObject event = server.received("event_tracking").get(0);
		assertEquals("poi_marker_tap", event.getString("what"));
		// Maps the event's place id back to a name, tying the upload to the marker that was
		// tapped.
		assertEquals(tapped, query("select name from poi where _id = " + event.getLong("poi_id")));
	}

	@Test
	public void inTheBackgroundALocationChangePollsAndDealsBringANotification() throws Exception {
		// A zone where it is midday now: at night the background poll waits for the morning.
		TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - System.currentTimeMillis() % 86400000L), "Midday"));
		SelviFenPreferences.setTermsVersionNoAgreed(3);
		setDeviceLocation(-41.2905, 174.7780);
		ActivityController<SelviFenMapActivity> controller = Robolectric.buildActivity(SelviFenMapActivity.class).setup();
		final LinearLayout deals = (LinearLayout) controller.get().findViewById(R.id.linearLayoutDealHolder);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return deals.getChildCount() > 0;
			}
		}, 30);

		controller.pause().stop();
		// Pausing and stopping the only activity puts the app in the background, and the
		// last-active time is stored within 5 s of now.
		assertTrue(AppWatcher.GetInstance().isInBackGround());
		assertEquals(System.currentTimeMillis(), SelviFenPreferences.getLastActiveDateInMillisec(context), 5000);
		Intent started = shadowOf(controller.get()).getNextStartedService();
		assertEquals(PushNotificationManager.class.getName(), started.getComponent().getClassName());
		// Robolectric records a startService intent without running the service, so it is built
		// and started here from that intent.
		Robolectric.buildService(PushNotificationManager.class, started).create().startCommand(0, 1);

		// A small move waits for the next background slot; 25 km polls at once, from the new place:
		// away from the deals brings no notification, back among them brings one.
		setDeviceLocation(-41.2905, 174.7780);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Thread.sleep(300);
		// The same spot, 61 s on, causes only one request in all.
		assertEquals(1, server.polls());
		setDeviceLocation(-41.1, 174.9);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return deals.getChildCount() == 0;
			}
		}, 30);
		assertEquals(2, server.polls());
		final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The poll from 25 km away finds no deals, so nothing is posted.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		// Another 61 s pass first, so the move back falls into a new background slot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		setDeviceLocation(-41.2905, 174.7780);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(notifications).getAllNotifications().isEmpty();
			}
		}, 30);
		assertEquals(3, server.polls());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// Tapping the notification opens the map activity.
		assertEquals(SelviFenMapActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private void poll(final int[] done) throws Exception {
		final int before = done[0];
		new Extractor(context, counter(done)).execute();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return done[0] > before;
			}
		}, 30);
	}

	/**
	 * Counts every completion, successful or not, so a failing poll still ends the wait in poll.
	 */
	private static TaskCallback counter(final int[] done) {
		return new TaskCallback() {
			public void taskComplete(boolean success) {
				done[0]++;
			}
		};
	}

	/**
	 * Returns column 0 of the first row as text, or null when there is no row; SQLite gives
	 * numbers as text here, so a count reads as "11".
	 */
	private static String query(String sql) {
		Cursor cursor = DataManager.GetInstance().getDatabase().rawQuery(sql, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private void setDeviceLocation(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// The time and elapsed-realtime fields make the fix current and complete, so the location
		// manager hands it on.
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	private static List<String> menuNames(SelviFenMapActivity map) {
		ListAdapter menu = ((ListView) map.findViewById(R.id.menu_listview)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.getCount(); i++) {
			// Each adapter item is a Column; its categoryName is the text the menu shows.
			names.add(((Column) menu.getItem(i)).categoryName);
		}
		return names;
	}

	private static List<String> titles(GoogleMap googleMap) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : googleMap.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	private static int messagesShown(String message) {
		int shown = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a missing message into "null", so a dialog without a message
			// never matches.
			if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				shown++;
			}
		}
		return shown;
	}
}

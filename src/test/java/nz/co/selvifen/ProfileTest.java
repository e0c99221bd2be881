/*
 * Opens the profile screens and the map's deal bar under Robolectric after the database is filled
 * from the server that TestSupport starts, either through the map's own poll or through
 * TestSupport.poll. Each screen is built from the intent the previous screen started, read from
 * Robolectric's shadow, so a test follows a user's path: marker, info window, profile tabs,
 * details or comments, then the report or add-comment screen. Queued user inputs are read from
 * DataManager as JSON to check what is waiting, and server.received to check what was uploaded.
 * The map's deal holder and menu adapter show the claims.
 */
package nz.co.selvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import nz.co.model.UserInput;
import nz.co.selvifen.act.notcorrect.NotCorrect_1;
import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.deal.VoucherDataBase;
import nz.co.selvifen.menu.Column;
import nz.co.selvifen.poi.POI;
import nz.co.selvifen.util.SettingsManager;
import nz.co.selvifen.util.SettingsParser;
import nz.co.selvifen.view.Profile;
import nz.co.selvifen.view.ProfileComments;
import nz.co.selvifen.view.ProfileDealClaimed;
import nz.co.selvifen.view.ProfileDetails;
import nz.co.wicked.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * A POI's profile (details, comments, problem reports) and the deals at the bottom of the map.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private StandInServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		// Each test starts from reset singletons and a fresh server, which tearDown stops.
		TestSupport.resetSingletons();
		server = TestSupport.startServer();
		context = SelviFenApplication.getAppContext();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void infoWindowOpensProfileAndDealIsClaimedIntoMyVouchers() throws Exception {
		// The user's position is set before the map starts.
		TestSupport.placeUser(-41.2905, 174.7780);
		final SelviFenMapActivity map = Robolectric.buildActivity(SelviFenMapActivity.class).setup().get();
		Dialog terms = ShadowDialog.getLatestDialog();
		// The terms are accepted when the latest dialog is still showing, so the map can go on.
		if (terms != null && terms.isShowing()) {
			TestSupport.find(terms.getWindow().getDecorView(), "Agree").performClick();
		}
		// the first poll's reply holds the deals near the stored location: the first one shows at the bottom
		final LinearLayout holder = (LinearLayout) map.findViewById(R.id.linearLayoutDealHolder);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return holder.getChildCount() > 0;
			}
		}, 30);
		// The holder is shown, and its first child is a TextView whose text starts with the first
		// deal's title.
		assertEquals(View.VISIBLE, holder.getVisibility());
		assertTrue(((TextView) holder.getChildAt(0)).getText().toString().startsWith("Two coffees for one"));

		final GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		map.findViewById(R.id.button_current_location).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return marker(googleMap, "Cuba Street Espresso") != null;
			}
		}, 30);
		googleMap.clickInfoWindow(marker(googleMap, "Cuba Street Espresso"));
		// next skips the other activities the map starts and returns the Profile intent.
		Intent intent = next(map, Profile.class);
		assertEquals(100L, intent.getLongExtra("POI_ID", 0));
		// Robolectric's TabActivity shadow records the tabs instead of starting them: start each from its spec
		Profile profile = Robolectric.buildActivity(Profile.class, intent).setup().get();
		Intent details = tab(profile, "details");
		assertEquals(ProfileDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("Cuba Street Espresso", details.getStringExtra("POI_TITLE"));
		// The details screen built from the tab's intent shows the title in textViewTitle.
		assertEquals("Cuba Street Espresso", text(Robolectric.buildActivity(ProfileDetails.class, details).setup().get(), R.id.textViewTitle));
		Intent comments = tab(profile, "comments");
		assertEquals(100L, comments.getLongExtra("POI_ID", 0));
		// The comments screen shows the POI title in textView2.
		assertEquals("Cuba Street Espresso", text(Robolectric.buildActivity(ProfileComments.class, comments).setup().get(), R.id.textView2));

		// a tap on the deal claims it and opens the claimed screen, whose back button returns
		final ListView menu = (ListView) map.findViewById(R.id.menu_listview);
		// Nothing is claimed yet, so the menu has no My Vouchers row.
		assertFalse(menuHas(menu.getAdapter(), "My Vouchers"));
		holder.getChildAt(0).performClick();
		// The tap starts the claimed screen; it is built from that intent so its back button can
		// be tried.
		ProfileDealClaimed claimed = Robolectric.buildActivity(ProfileDealClaimed.class, next(map, ProfileDealClaimed.class)).setup().get();
		claimed.findViewById(R.id.imageViewBack).performClick();
		assertTrue(claimed.isFinishing());
		POI[] vouchers = VoucherDataBase.GetInstance(context).getMyVouchers();
		assertEquals(1, vouchers.length);
		// The claimed voucher is the one for POI 100.
		assertEquals(100L, vouchers[0].getID());
		// the next poll rebuilds the menu, now with "My Vouchers"; the claimed deal stays claimed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return server.polls() > 1 && menuHas(menu.getAdapter(), "My Vouchers");
			}
		}, 30);
		assertEquals(1, VoucherDataBase.GetInstance(context).getMyVouchers().length);
		// the bottom offers the next deal not claimed yet, after the poll too; with all claimed it hides
		for (String title : new String[] { "10% off your stay", "Free return ride" }) {
			// Each deal at the bottom is replaced by the next unclaimed one in this order, and
			// each tap claims it, adding one voucher.
			assertTrue(((TextView) holder.getChildAt(0)).getText().toString().startsWith(title));
			holder.getChildAt(0).performClick();
		}
		assertEquals(0, holder.getChildCount());
		assertEquals(View.GONE, holder.getVisibility());
		// Three claims in all: the first one and the two made in the loop.
		assertEquals(3, VoucherDataBase.GetInstance(context).getMyVouchers().length);
	}

	@Test
	public void detailsShowWhatThePoiHas() throws Exception {
		// TestSupport.poll fills the database from the server before any profile screen is built.
		TestSupport.poll();
		// POI 105 has a picture, so the layout with the picture frame is used.
		Activity cableCar = details(105);
		assertEquals(View.VISIBLE, cableCar.findViewById(R.id.relative_layout_picture_frame).getVisibility());
		assertNotNull(((ImageView) cableCar.findViewById(R.id.imageViewMapType)).getDrawable());
		assertEquals("Wellington Cable Car", text(cableCar, R.id.textViewTitle));
		assertEquals("105", text(cableCar, R.id.textViewpoiID));
		assertEquals("Historic funicular up to the Botanic Garden.", text(cableCar, R.id.textViewDetails));
		assertEquals("Directions", text(cableCar, R.id.textViewTitleAddress));
		assertEquals("280 Lambton Quay, Wellington", text(cableCar, R.id.textViewAddress));
		assertEquals("https://cablecar.example.nz", text(cableCar, R.id.textViewWebsite));
		assertEquals("04 472 2199", text(cableCar, R.id.textViewContact));
		assertEquals("Daily 7am-10pm", text(cableCar, R.id.textViewHours));
		assertEquals("Adult return $11", text(cableCar, R.id.textViewFees));
		// 105 has no comment and no booking link, so the comment text and the availability button
		// are hidden.
		assertGone(cableCar, R.id.textViewPoiComment, R.id.buttonAvailability);
		assertEquals(View.VISIBLE, cableCar.findViewById(R.id.buttonReportProblem).getVisibility());

		// no picture: the other layout; the major category first in the facility colour, then the others
		Activity cafe = details(100);
		// Without a picture the other layout is inflated, and it has no frame at all, so
		// findViewById returns null.
		assertNull(cafe.findViewById(R.id.relative_layout_picture_frame));
		LinearLayout categories = (LinearLayout) cafe.findViewById(R.id.linearlayoutCategories);
		assertEquals(2, categories.getChildCount());
		// Each category name is written with two leading spaces; the major category Cafes comes
		// first in its own colour and Food follows in the plain one.
		assertEquals("  Cafes", ((TextView) categories.getChildAt(0)).getText().toString());
		assertEquals(Color.parseColor("#EF6C00"), ((TextView) categories.getChildAt(0)).getCurrentTextColor());
		assertEquals("  Food", ((TextView) categories.getChildAt(1)).getText().toString());
		assertEquals(Color.parseColor("#333333"), ((TextView) categories.getChildAt(1)).getCurrentTextColor());
		assertEquals("Busy at lunchtime.", text(cafe, R.id.textViewPoiComment));
		// 100 has no fees, so the fees line and its title are hidden.
		assertGone(cafe, R.id.textViewFees, R.id.textViewTitleFees);

		// empty contact and website are hidden; a booking link shows the availability button;
		// category flag 128 hides "report a problem"
		assertGone(details(104), R.id.textViewContact, R.id.linearlayoutTitleContact, R.id.textViewWebsite, R.id.linearlayoutTitleWebsite);
		// POI 102 has a booking link.
		assertEquals(View.VISIBLE, details(102).findViewById(R.id.buttonAvailability).getVisibility());
		assertGone(details(107), R.id.buttonReportProblem);

		// a picture that cannot be read hides the frame
		DataManager.GetInstance().getDatabase().execSQL("update poi set image = 'images/poi/missing.png' where _id = 100");
		// With an image path set, 100 now uses the picture layout, so the frame exists and is
		// hidden rather than absent.
		assertGone(details(100), R.id.relative_layout_picture_frame);
	}

	@Test
	public void detailActionsStartTheirIntentsAndReportIsUploaded() throws Exception {
		TestSupport.poll();
		DataManager.GetInstance().getDatabase().execSQL("update poi set website = 'cablecar.example.nz' where _id = 105");
		Activity details = details(105);
		// click reads the next started intent, so each tap is checked against the intent it
		// started, in order.
		Intent directions = click(details, R.id.textViewTitleAddress);
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The directions intent is a geo URI at the POI with zoom 10 and the URL-encoded name as
		// the label, aimed at the Google Maps app.
		assertEquals("geo:-41.2853,174.774?z=10&q=-41.2853,174.774(Wellington%20Cable%20Car)", directions.getDataString());
		assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
		Intent website = click(details, R.id.textViewTitleWebsite);
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("http://cablecar.example.nz", website.getDataString());
		assertEquals("https://cubaespresso.example.nz", click(details(100), R.id.textViewTitleWebsite).getDataString());
		Intent call = click(details, R.id.textViewTitleContact);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent dials the contact number as stored, spaces included, and is logged to
		// Flurry as Profile_Call.
		assertEquals("tel:04 472 2199", call.getDataString());
		assertEquals("Profile_Call", FlurryAgent.lastEvent);
		Intent booking = click(details(102), R.id.buttonAvailability);
		// The booking link goes to the availability server's redirect with the app's user agent,
		// the POI id and type booking.
		assertEquals(SettingsParser.getAvailabilityPath() + "/redirect?ua=SelviFen-Android/1.0&poi_id=102&type=booking", booking.getDataString());

		// "report a problem": an empty comment is refused, then the problem is queued and uploaded
		details.findViewById(R.id.buttonReportProblem).performClick();
		// Idling runs the posted work the tap leaves before the started report screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent report = shadowOf(details).getNextStartedActivity();
		assertEquals(NotCorrect_1.class.getName(), report.getComponent().getClassName());
		NotCorrect_1 notCorrect = Robolectric.buildActivity(NotCorrect_1.class, report).setup().get();
		notCorrect.findViewById(R.id.buttonSendProblem).performClick();
		// An empty comment only shows a toast: the screen stays open and no problem is queued.
		assertEquals("Please tell us what is wrong.", ShadowToast.getTextOfLatestToast());
		assertFalse(notCorrect.isFinishing());
		assertTrue(inputs("problem").isEmpty());
		((RadioGroup) notCorrect.findViewById(R.id.radioGroupProblem)).check(R.id.radioProblemDetails);
		((EditText) notCorrect.findViewById(R.id.editTextProblemComment)).setText("Now closed on Mondays");
		// With the details radio chosen and a comment written, the send goes through: one problem
		// is queued and the screen closes.
		notCorrect.findViewById(R.id.buttonSendProblem).performClick();
		assertTrue(notCorrect.isFinishing());
		assertEquals(1, inputs("problem").size());

		// the tracking of each action is queued as event_tracking and goes up with the problem
		List<String> tracked = new ArrayList<String>();
		for (JSONObject event : inputs("event_tracking")) {
			// Each entry is the event name with its POI id appended, 0 from optLong when there is
			// none; for example profile_call and 105 give profile_call105.
			tracked.add(event.getString("what") + event.optLong("poi_id"));
		}
		assertTrue(tracked.containsAll(Arrays.asList("profile_directions105", "profile_weblink105", "profile_call105")));
		TestSupport.poll();
		JSONObject problem = server.received("problem").get(0);
		assertEquals(105L, problem.getLong("poi_id"));
		// The details radio button is sent as the text Wrong details.
		assertEquals("Wrong details", problem.getString("problem"));
		assertEquals("Now closed on Mondays", problem.getString("comment"));
		// Every queued tracking event goes up in the same poll, and the problem queue is empty
		// after the upload.
		assertEquals(tracked.size(), server.received("event_tracking").size());
		assertTrue(inputs("problem").isEmpty());
	}

	@Test
	public void commentsAreAddedConfirmedAndListedOwnFirst() throws Exception {
		TestSupport.poll();
		ProfileComments page = comments(100);
		// With no comments the default text shows and the button reads Add a comment; opening the
		// screen queues a comments_shown event for the POI.
		assertEquals(View.VISIBLE, page.findViewById(R.id.textViewDefaultText).getVisibility());
		assertEquals(0, ((LinearLayout) page.findViewById(R.id.commentHolder)).getChildCount());
		assertEquals("Add a comment", text(page, R.id.addComentButton));
		assertEquals("comments_shown100", inputs("event_tracking").get(0).getString("what") + inputs("event_tracking").get(0).getLong("poi_id"));

		// another user's comment is queued first, so the stand-in publishes it before ours
		DataManager.GetInstance().addComment("Too busy", 7, 100, 1700000000L, -1);
		// The comment stored just above is user 7's on POI 100; its rating argument -1 goes with
		// the negative icon checked later.
		page.findViewById(R.id.addComentButton).performClick();
		Intent add = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(AddCommentActivity.class.getName(), add.getComponent().getClassName());
		AddCommentActivity adding = Robolectric.buildActivity(AddCommentActivity.class, add).setup().get();
		adding.findViewById(R.id.buttonPostComment).performClick();
		assertEquals("Please write your comment first.", ShadowToast.getTextOfLatestToast());
		// The empty post is refused with a toast; only the other user's comment is queued.
		assertEquals(1, inputs("comment").size());
		((EditText) adding.findViewById(R.id.editTextComment)).setText("Great coffee");
		((RadioGroup) adding.findViewById(R.id.radioGroupRating)).check(R.id.radioRatingGood);
		adding.findViewById(R.id.buttonPostComment).performClick();
		assertTrue(adding.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());
		// The new comment is the second one queued; the Good radio is sent as rating 1.
		JSONObject mine = inputs("comment").get(1);
		assertEquals("Great coffee", mine.getString("user_comment"));
		assertEquals(1, mine.getInt("rating"));
		assertEquals(100L, mine.getLong("poi_id"));
		shadowOf(page).receiveResult(add, Activity.RESULT_OK, null);
		// Returning RESULT_OK to the comments screen shows a dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// the upload, then the next poll brings both comments back; a reply is shown under its comment
		TestSupport.poll();
		TestSupport.poll();
		// The reply is written into user 7's stored comment after the polls, so the rebuilt page
		// finds it.
		DataManager.GetInstance().getDatabase().execSQL("update user_comment set reply_text_en = 'Sorry about that' where user_id = 7");
		page = comments(100);
		assertGone(page, R.id.textViewDefaultText);
		// With a comment of the user's own, the button reads Replace your comment and that comment
		// is listed first.
		assertEquals("Replace your comment", text(page, R.id.addComentButton));
		LinearLayout holder = (LinearLayout) page.findViewById(R.id.commentHolder);
		assertEquals(2, holder.getChildCount());
		View own = holder.getChildAt(0);
		View other = holder.getChildAt(1);
		assertEquals("Great coffee", text(own, R.id.textViewComment));
		// The header's date format is not pinned; only one token after Posted: is required.
		assertTrue(text(own, R.id.textViewCommentHeader).matches("Posted: \\S+"));
		assertEquals(R.drawable.postitive, rating(own));
		// The user's own comment has no reply, so its reply header is hidden.
		assertGone(own, R.id.textViewReplyHeader);
		assertEquals("Too busy", text(other, R.id.textViewComment));
		assertTrue(text(other, R.id.textViewCommentHeader).matches("Posted: \\S+"));
		assertEquals(R.drawable.negative, rating(other));
		assertEquals("Sorry about that", text(other, R.id.textViewReply));

		// categories without flag 512: no button, the "Sorry" text
		page = comments(106);
		assertGone(page, R.id.addComentButton);
		assertEquals("Sorry, commenting isn't available for this location. ", text(page, R.id.textViewDefaultText));
	}

	@Test
	public void screensOpenInDefaultColoursWhenTheSettingsHaveNone() throws Exception {
		TestSupport.poll();
		// The colours object is removed from the loaded settings, so each screen below must fall
		// back to its defaults.
		SettingsManager.GetInstance(context).getSettings().remove("colours");
		// Each screen must open without the colours; where a text colour is read, it must be
		// black.
		assertEquals(Color.BLACK, ((TextView) ((LinearLayout) details(100).findViewById(R.id.linearlayoutCategories)).getChildAt(0)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) comments(100).findViewById(R.id.textView2)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) Robolectric.buildActivity(DisclaimerActivity.class).setup().get().findViewById(R.id.textViewAddPoi)).getCurrentTextColor());
		assertNotNull(Robolectric.buildActivity(ProfileDealClaimed.class).setup().get().findViewById(R.id.imageViewBack));
		assertEquals(Color.BLACK, ((TextView) Robolectric.buildActivity(SelectCategoryActivity.class).setup().get().findViewById(R.id.textViewTitle)).getCurrentTextColor());
		assertNotNull(Robolectric.buildActivity(PickLocationFragmentActivity.class).setup().get().findViewById(R.id.buttonCaptureLocation));
		assertEquals(Color.BLACK, ((TextView) Robolectric.buildActivity(SelviFenMapActivity.class).setup().get().findViewById(R.id.textViewMap)).getCurrentTextColor());
	}

	private static Activity details(long poiId) {
		return Robolectric.buildActivity(ProfileDetails.class, new Intent().putExtra("POI_ID", poiId)).setup().get();
	}

	private static ProfileComments comments(long poiId) {
		// Any title does here; the tests that use this helper do not check it.
		Intent intent = new Intent().putExtra("POI_ID", poiId).putExtra("POI_TITLE", "t");
		return Robolectric.buildActivity(ProfileComments.class, intent).setup().get();
	}

	private static Intent tab(Profile profile, String tag) {
		// Takes the spec of the tab with this tag from the TabHost's shadow and returns the intent
		// it would start.
		return shadowOf(shadowOf(profile.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	/**
	 * Clicks the view and returns the next intent the activity started, or null if none.
	 */
	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The next started activity of this class (the map starts services and others too). */
	private static Intent next(Activity activity, Class<?> type) {
		Intent intent;
		// Drains started intents in order, skipping those without a component or of another class;
		// the skipped ones are gone for later calls.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	/** The data of the unsent user inputs of this type. */
	private static List<JSONObject> inputs(String type) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		// Keeps only the queued inputs of this type and parses each one's JSON.
		for (UserInput input : DataManager.GetInstance().getUserInputs()) {
			if (input.getType().equals(type)) {
				out.add(new JSONObject(input.getJson()));
			}
		}
		return out;
	}

	private static String text(Object root, int id) {
		// The root may be an activity or a row view; either way the id is looked up under it.
		View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static int rating(View comment) {
		// The resource id the rating icon was created from, for comparison with the drawable ids.
		return shadowOf(((ImageView) comment.findViewById(R.id.ratingImage)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Every id must name a view under the root that is GONE; a missing view throws rather than
	 * passing.
	 */
	private static void assertGone(Object root, int... ids) {
		for (int id : ids) {
			View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
			assertEquals(View.GONE, view.getVisibility());
		}
	}

	/**
	 * The first marker with this title, or null so that idleUntil keeps waiting.
	 */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers()) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		return null;
	}

	private static boolean menuHas(ListAdapter menu, String name) {
		// A null adapter, before the menu has one, counts as no match, and the null names of
		// header rows never equal a name.
		for (int i = 0; menu != null && i < menu.getCount(); i++) {
			if (name.equals(((Column) menu.getItem(i)).categoryName)) {
				return true;
			}
		}
		return false;
	}

}

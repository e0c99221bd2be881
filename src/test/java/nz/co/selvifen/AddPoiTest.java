/*
 * Robolectric tests drive the screens by clicking views. next() follows a parent into the activity
 * it started for a result, and handBack() feeds a finished child's result back to its parent, so a
 * flow is walked forward and then unwound innermost first. The add-place tests begin with
 * startMapAfterPoll, which sets the server field; outcomes are read from the inputs queued in
 * DataManager and from what the server received. The other tests build a single activity on its
 * own and check its views and result.
 */
package nz.co.selvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import nz.co.model.UserInput;
import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.util.SettingsManager;
import nz.co.wicked.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Adding a place from the map through its screens, and the app's other screens. */
@RunWith(RobolectricTestRunner.class)
public class AddPoiTest {

	/**
	 * Set by startMapAfterPoll and used only by the tests that call it.
	 */
	private StandInServer server;

	@Before
	public void reset() throws Exception {
		TestSupport.resetSingletons();
	}

	@Test
	public void addPoiFromTheMapIsQueuedThankedAndSent() throws Exception {
		// The map is now running with the user at -41.2905, 174.778 and the first poll done.
		SelviFenMapActivity map = startMapAfterPoll();
		try {
			map.findViewById(R.id.buttonAddnewPoi).performClick();
			AddPOIActivity add = next(map, AddPOIActivity.class);
			((EditText) add.findViewById(R.id.editTextPoiName)).setText("Kelburn Dairy");

			add.findViewById(R.id.buttonPoiCategory).performClick();
			SelectCategoryActivity select = next(add, SelectCategoryActivity.class);
			ListView categories = (ListView) select.findViewById(R.id.listViewCategories);
			assertEquals(3, categories.getCount()); // Food, Accommodation, Activities under 15
			shadowOf(categories).performItemClick(0);
			AddPOIMoreInfoAnythingElseActivity more = next(select, AddPOIMoreInfoAnythingElseActivity.class);
			// Clicking row 0 (Food) passes its category id, 3, as "mainCat".
			assertEquals(3L, more.getIntent().getLongExtra("mainCat", 0));
			ListView others = (ListView) more.findViewById(R.id.listViewOtherCategories);
			assertEquals("Accommodation", others.getItemAtPosition(0)); // Food itself left out
			// Rows 0 and 2 are ticked; the queued place later holds [4,6], so those rows carry ids
			// 4 and 6.
			shadowOf(others).performItemClick(0);
			shadowOf(others).performItemClick(2);
			more.findViewById(R.id.buttonMoreInfoDone).performClick();
			// Results unwind innermost first: the others screen answers the category screen, which
			// has then finished and answers the add screen.
			handBack(select, more);
			handBack(add, select);
			// Once a category is picked, the category button shows its name.
			assertEquals("Food", ((TextView) add.findViewById(R.id.buttonPoiCategory)).getText().toString());

			add.findViewById(R.id.buttonPoiLocation).performClick();
			PickLocationFragmentActivity pick = next(add, PickLocationFragmentActivity.class);
			// after 4 s the map moves to the user's place; its centre is picked
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			// Captured after the idle, so the centre is the user's place checked below.
			pick.findViewById(R.id.buttonCaptureLocation).performClick();
			handBack(add, pick);

			add.findViewById(R.id.buttonPoiSave).performClick();
			// Saving finishes the add screen with RESULT_POI_ADDED, and the map shows the thanks
			// dialog only after receiving it.
			assertEquals(AddPOIActivity.RESULT_POI_ADDED, handBack(map, add));
			AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(thanks.isShowing());
			assertEquals("Thank you for contributing !", shadowOf(thanks).getTitle().toString());

			// Saving only queues the place locally as a "poi" input; nothing has been sent yet.
			List<JSONObject> queued = queued();
			assertEquals(1, queued.size());
			JSONObject poi = queued.get(0);
			assertEquals("Kelburn Dairy", poi.getString("name"));
			assertEquals(3, poi.getLong("category_major"));
			assertEquals("[4,6]", poi.get("category_others").toString());
			// A tolerance of 1e-4 degrees is allowed on both coordinates.
			assertEquals(-41.2905, poi.getDouble("latitude"), 1e-4);
			assertEquals(174.778, poi.getDouble("longitude"), 1e-4);

			// the next poll sends it
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PollManager.GetInstance(map).getPollInterval()));
			// Waits until the server has logged exactly one "poi" entry, with 30 as the limit
			// passed to idleUntil.
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return server.received("poi").size() == 1;
				}
			}, 30);
			assertEquals("Kelburn Dairy", server.received("poi").get(0).getString("name"));
		} finally {
			// In finally, so a failed assert still stops the server.
			server.stop();
		}
	}

	@Test
	public void missingPartsAreRefusedAndEveryStepBacksOut() throws Exception {
		SelviFenMapActivity map = startMapAfterPoll();
		// Nothing in this test needs the server after the first poll, so it is stopped at once.
		server.stop();
		map.findViewById(R.id.buttonAddnewPoi).performClick();
		AddPOIActivity add = next(map, AddPOIActivity.class);
		// The checks run in order, name then category then location, and each save shows the toast
		// for the first part missing.
		add.findViewById(R.id.buttonPoiSave).performClick();
		assertEquals("Please enter the name of the place.", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.editTextPoiName)).setText("Kelburn Dairy");
		add.findViewById(R.id.buttonPoiSave).performClick();
		assertEquals("Please choose a category.", ShadowToast.getTextOfLatestToast());

		// category screen: back key, the back arrow and Back each return with nothing picked
		for (int way = 0; way < 3; way++) {
			add.findViewById(R.id.buttonPoiCategory).performClick();
			SelectCategoryActivity select = next(add, SelectCategoryActivity.class);
			if (way == 0) {
				// Way 0 sends the back key, way 1 taps the back arrow, and way 2 taps Cancel.
				select.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else {
				select.findViewById(way == 1 ? R.id.imageViewBack : R.id.buttonCancel).performClick();
			}
			assertEquals(Activity.RESULT_CANCELED, handBack(add, select));
		}
		// the other categories' back leaves the category screen too
		add.findViewById(R.id.buttonPoiCategory).performClick();
		SelectCategoryActivity select = next(add, SelectCategoryActivity.class);
		shadowOf((ListView) select.findViewById(R.id.listViewCategories)).performItemClick(1);
		AddPOIMoreInfoAnythingElseActivity more = next(select, AddPOIMoreInfoAnythingElseActivity.class);
		// Backing out of the others screen cancels both that screen and the category screen, so no
		// category is set.
		more.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, handBack(select, more));
		assertEquals(Activity.RESULT_CANCELED, handBack(add, select));
		add.findViewById(R.id.buttonPoiSave).performClick();
		assertEquals("Please choose a category.", ShadowToast.getTextOfLatestToast());

		// a category without OTHERS (Done with nothing ticked), then no place
		add.findViewById(R.id.buttonPoiCategory).performClick();
		select = next(add, SelectCategoryActivity.class);
		shadowOf((ListView) select.findViewById(R.id.listViewCategories)).performItemClick(1);
		more = next(select, AddPOIMoreInfoAnythingElseActivity.class);
		// Done with nothing ticked still counts as a pick: the category screen returns RESULT_OK
		// below, and only the location is left missing.
		more.findViewById(R.id.buttonMoreInfoDone).performClick();
		handBack(select, more);
		assertEquals(Activity.RESULT_OK, handBack(add, select));
		for (int way = 0; way < 2; way++) {
			add.findViewById(R.id.buttonPoiLocation).performClick();
			PickLocationFragmentActivity pick = next(add, PickLocationFragmentActivity.class);
			if (way == 0) {
				// Way 0 taps Cancel and way 1 uses back; both must cancel.
				pick.findViewById(R.id.buttonCancel).performClick();
			} else {
				pick.onBackPressed();
			}
			assertEquals(Activity.RESULT_CANCELED, handBack(add, pick));
		}
		add.findViewById(R.id.buttonPoiSave).performClick();
		assertEquals("Please choose the location.", ShadowToast.getTextOfLatestToast());

		add.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, handBack(map, add));
		assertTrue(queued().isEmpty());
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be null or left from an earlier step, so the check is only that it
		// is not the thanks dialog.
		assertTrue(last == null || !"Thank you for contributing !".equals(String.valueOf(shadowOf(last).getTitle())));
	}

	@Test
	public void ourStoryShowsTheStoryPage() throws Exception {
		OurStoryActivity story = Robolectric.buildActivity(OurStoryActivity.class).setup().get();
		// The page text must be non-empty, or the equality below would prove nothing.
		String page = SettingsManager.GetInstance(story).getSettings().getJSONObject("pages").getString("story");
		assertTrue(page.length() > 0);
		// The WebView is expected as the first child of the content root, loaded with the page
		// text.
		assertEquals(page, shadowOf((WebView) ((ViewGroup) story.findViewById(android.R.id.content)).getChildAt(0))
				.getLastLoadDataWithBaseURL().data);
		assertTrue(story.onCreateOptionsMenu(new RoboMenu(story)));
	}

	@Test
	public void disclaimerSectionsToggleAndAgreeKeepsVersion3() throws Exception {
		DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		// Each row holds a section's title view, its paragraph view and the string resource the
		// paragraph should show.
		int[][] sections = { { R.id.disclaimer_title, R.id.textViewDisclaimerParagraph2, R.string.disclaimer_body },
				{ R.id.copyright_title, R.id.textViewDisclaimerParagraph3, R.string.disclaimer_paragraph_3 },
				{ R.id.privacy_title, R.id.textViewDisclaimerParagraph4, R.string.privacy_body } };
		String appName = disclaimer.getString(R.string.app_name);
		for (int[] section : sections) {
			TextView text = (TextView) disclaimer.findViewById(section[1]);
			// A collapsed section shows empty text.
			assertEquals("", text.getText().toString());
			disclaimer.findViewById(section[0]).performClick();
			// When expanded, the text is the resource with each "APPNAME" replaced by the app's
			// name.
			assertEquals(disclaimer.getString(section[2]).replace("APPNAME", appName), text.getText().toString());
			assertTrue(text.getTextSize() > 0);
			disclaimer.findViewById(section[0]).performClick();
			assertEquals("", text.getText().toString());
			// Collapsing again clears the text and sets its size to 0.
			assertEquals(0f, text.getTextSize(), 0f);
		}
		// Back alone does not leave the screen; only Agree finishes it.
		disclaimer.onBackPressed();
		assertFalse(disclaimer.isFinishing());
		disclaimer.findViewById(R.id.buttonDisclaimerAgree).performClick();
		assertTrue(disclaimer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(disclaimer).getResultCode());
		// Agreeing stores terms version 3.
		assertEquals(3, SelviFenPreferences.getTermsVersionNoAgreed());
	}

	@Test
	@Config(qualifiers = "w411dp-h800dp")
	public void thePickedPlaceIsTheCentreOfTheViewAlsoAcrossLongitude180() throws Exception {
		PickLocationFragmentActivity pick = Robolectric.buildActivity(PickLocationFragmentActivity.class).setup().get();
		pick.findViewById(R.id.buttonCaptureLocation).performClick();
		// Captured straight after setup, so the place picked is the centre of the first view; its
		// longitude must be 172 within 1e-6.
		assertEquals(172, shadowOf(pick).getResultIntent().getDoubleExtra("longitude", 0), 1e-6);
	}

	/** The map (terms already agreed) with the user at a known place, after its first poll. */
	private SelviFenMapActivity startMapAfterPoll() throws Exception {
		// The place and the agreed terms version are set before the map is built, so its first
		// poll sees that position and no terms dialog is shown.
		TestSupport.placeUser(-41.2905, 174.778);
		SelviFenPreferences.setTermsVersionNoAgreed(3);
		// The server must be running before the map starts, since the test then waits for a poll
		// to reach it.
		server = TestSupport.startServer();
		SelviFenMapActivity map = Robolectric.buildActivity(SelviFenMapActivity.class).setup().get();
		// Waits until the server has counted at least one poll.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return server.polls() > 0;
			}
		}, 30);
		return map;
	}

	/** Builds the activity that from started for a result, after checking its class. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Robolectric removes the intent from the parent's queue, so each call takes the next
		// activity started.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Built from the same intent, so child.getIntent() in handBack matches the parent's
		// pending request.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished child's result to the activity that started it; gives the result code. */
	private static int handBack(Activity parent, Activity child) {
		// The child must already have called finish.
		assertTrue(child.isFinishing());
		int code = shadowOf(child).getResultCode();
		// The parent matches the child's intent to its pending request to find the request code.
		shadowOf(parent).receiveResult(child.getIntent(), code, shadowOf(child).getResultIntent());
		// Running the main looper lets work posted by onActivityResult finish before the caller's
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return code;
	}

	private static List<JSONObject> queued() throws Exception {
		List<JSONObject> poi = new ArrayList<JSONObject>();
		for (UserInput input : DataManager.GetInstance().getUserInputs()) {
			// Only "poi" inputs are kept; other queued types are ignored.
			if ("poi".equals(input.getType())) {
				poi.add(new JSONObject(input.getJson()));
			}
		}
		return poi;
	}
}

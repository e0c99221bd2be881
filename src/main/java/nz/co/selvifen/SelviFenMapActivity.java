/*
 * Shows points of interest on a Google map, loading them for the visible region and the selected
 * category and keeping a bounded set of markers on screen. Camera moves, menu taps and results
 * from other screens all post one shared runnable, which starts SelvifenTask to query DataManager
 * off the main thread. Its result goes to addMarkersToMap, which merges, prunes and draws the
 * markers tracked in markerToPOI. The static categorySearch and reset fields carry the chosen
 * category and whether the next merge should prune by it. A sliding side menu built in prepareMenu
 * chooses categories, opens links and screens, and logs taps to Flurry, while lifecycle callbacks
 * start and stop polling and the push notification service.
 */
package nz.co.selvifen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.db.DataSQLManager;
import nz.co.selvifen.deal.DealManager;
import nz.co.selvifen.menu.Column;
import nz.co.selvifen.menu.ColumnEntry;
import nz.co.selvifen.menu.ColumnEntryCustomReSkin;
import nz.co.selvifen.menu.ColumnEntrySettingsTitle;
import nz.co.selvifen.menu.Menu;
import nz.co.selvifen.menu.MenuAdapter;
import nz.co.selvifen.poi.CategorieKey;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.reskin.CustomAboutUs;
import nz.co.selvifen.reskin.CustomListView;
import nz.co.selvifen.task.TaskCallback;
import nz.co.selvifen.util.APP_CONSTANTS;
import nz.co.selvifen.util.AlertDialogFactory;
import nz.co.selvifen.util.AppWatcher;
import nz.co.selvifen.util.DEV_FLAGS;
import nz.co.selvifen.util.ErrorReporter;
import nz.co.selvifen.util.FontFactory;
import nz.co.selvifen.util.LogSelviFen;
import nz.co.selvifen.util.PushNotificationManager;
import nz.co.selvifen.util.SettingsManager;
import nz.co.selvifen.util.Translator;
import nz.co.selvifen.util.Utilities;
import nz.co.selvifen.view.Profile;
import nz.co.decorator.Decorator;
import nz.co.wicked.R;

import org.json.JSONObject;

/**
 * Map screen activity that is also its own marker click, info window click and marker drag
 * listener; setUpMap registers all three.
 */
public class SelviFenMapActivity extends SlidingFragmentActivity implements GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener {

	/**
	 * The drag callbacks do nothing; every POI marker is built with draggable(false).
	 */
	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {

	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	/**
	 * Pairs a point of interest with its prepared MarkerOptions and, once drawn, its Marker. It is
	 * an inner class because it needs the activity to look up the icon bitmap and needs mMap to
	 * draw.
	 */
	public class POI {

		/**
		 * Builds the marker from a numeric icon key and leaves iconkeyString empty; the icon
		 * bitmap is looked up at construction time.
		 */
		public POI(long poiId, String poiAddress, int poiIconKey, double poiLongitude, double poiLatitude, String poiTitle,
                   String poiImage, long category_id) {
			poi_id = poiId;
			iconkeyString = "";
			address = poiAddress;
			iconKey = poiIconKey;
			latitude = poiLatitude;
			longitude = poiLongitude;
			title = poiTitle;
			image = poiImage;
			categoryId = category_id;

			LatLng position = new LatLng(latitude, longitude);
			markerOptions = new MarkerOptions().position(position).title(title).snippet(address).draggable(false)
					.icon(BitmapDescriptorFactory.fromBitmap(CategorieKey.getBitmapPointer(SelviFenMapActivity.this,
							iconKey)));
		}

		/**
		 * Builds the marker from a string icon key; iconKey is -1 in this form.
		 */
		public POI(long poiId, String poiAddress, String poiIconKey, double poiLongitude, double poiLatitude, String poiTitle,
                   String poiImage, long category_id) {
			poi_id = poiId;
			address = poiAddress;
			iconKey = -1;
			iconkeyString = poiIconKey;
			latitude = poiLatitude;
			longitude = poiLongitude;
			title = poiTitle;
			image = poiImage;
			categoryId = category_id;

			LatLng position = new LatLng(latitude, longitude);

			Log.i("", "PROCESSING position [" + position.latitude + "," + position.longitude + "]  image " + image);
			markerOptions = new MarkerOptions().position(position).title(title).snippet(address).draggable(false)
					.icon(BitmapDescriptorFactory.fromBitmap(CategorieKey.getBitmapPointer(SelviFenMapActivity.this,
                            poiIconKey)));
		}

		public String image = "";
		/**
		 * Null until addToMap succeeds; removeFromMap uses it to take the marker off the map.
		 */
		public Marker marker = null;
		/**
		 * Compared in addMarkersToMap to skip results already tracked, and compared against
		 * lastClicked to spare the tapped marker from pruning.
		 */
		public final long poi_id;
		public final String address;
		public final String iconkeyString;
		public final int iconKey;
		public final double latitude;
		public final double longitude;
		public final String title;
		/**
		 * Compared with categorySearch when a category change prunes the tracked list.
		 */
		public long categoryId;
		public final MarkerOptions markerOptions;

		/**
		 * Draws the marker at most once: it does nothing while marker is already set or the map is
		 * missing, and checkReady shows the map_not_ready toast when mMap is null.
		 */
		public void addToMap() {
			if (checkReady() && marker == null && markerOptions != null && mMap != null) {
				marker = mMap.addMarker(markerOptions);
			}
		}

		/**
		 * Removes the drawn marker but leaves the field set, so callers also drop the POI from
		 * markerToPOI.
		 */
		public void removeFromMap() {
			if (marker != null) {
				marker.remove();
			}
		}
	}

	/**
	 * Zoom used by the current-location button and by the first delayed camera move to the user.
	 */
	private final float standardMapZoom = 15;

	Timer timer = new Timer();

	public final String TAG = SelviFenMapActivity.class.getName();

	private String button = "#808080"; // the default when the settings lack the colour
    private Map<String,String> parameters2;
    private Map<String,String> parameters3;
    Point positionIncoming;
	/**
	 * Set once the camera has been fitted to a -1000 category result; the -1000 menu entry clears
	 * it so that the next load fits the camera again.
	 */
	public boolean mapAnimated;
	private String instagram;
	/**
	 * Set by each custom menu entry: true for entries that change the map's category, false for
	 * entries that open another screen or link.
	 */
	private boolean updateMap = true;
	private PopupWindow popup;
	/**
	 * Every POI currently tracked on the map, in insertion order; new results are appended, and
	 * the size cap removes entries from the front.
	 */
	private List<POI> markerToPOI;
	private Context mContext;
    private Map<String, String> parameters;
	private SharedPreferences sharedPreferences;
	private JSONObject colors;
	private String facebook;
	private String twitter;
	private String feedback;
	private String link;
	private MenuAdapter adapterMenu;
	private final Handler mHandler = new Handler();
	private GoogleMap mMap;
	private LocationManager locationManager;
	private boolean serviceRunning = false;
	private boolean doUserLocationUpdate = true;
	private Handler userLocationHandler;
	private Runnable userLocationRunnable;
	private Handler overlaysHandler;
	private Runnable overlaysRunnable;
	private Circle mapRadiusCircle;
	/**
	 * True from a SelvifenTask's onPreExecute until its onPostExecute; camera moves while it is
	 * set do not schedule another load.
	 */
	private boolean isBusyLoading;
	private String text = "#000000"; // the default when the settings lack the colour
	/**
	 * Id of the last tapped marker's POI, which is exempt from both the out-of-view pruning and
	 * the size-cap pruning; -1 means none has been tapped.
	 */
	private long lastClicked = -1;
	Intent locationService;
	int buttonColor;
	int textColor;
	Button buttonIncomingTop;
	SettingsManager settings;
	private String customtitle;
	private String flurrykey;
	ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	/**
	 * Given to PollManager in onStart; each completed poll invalidates the menu adapter so the
	 * menu redraws.
	 */
	private TaskCallback executorCallback = new TaskCallback() {
		@Override
		public void taskComplete(boolean success) {
			adapterMenu.notifyDataSetInvalidated();
		}
	};
	Intent service;
	Intent pushNotificationService;
	boolean showFavorites = false;
	/**
	 * Assigned in onStart, which runs before onResume, so poll.start() there and endPolling in
	 * onPause find it set.
	 */
	PollManager poll;
	
    /**
     * True after a category change and false after a user camera move; when true, addMarkersToMap
     * drops tracked POIs that are outside the view or belong to another category before it merges.
     */
    private static boolean reset = false;

	/**
	 * Initial camera set in setUpMap: target -42, 172, zoom 5, bearing 0, tilt 15.
	 */
	public static final CameraPosition NEW_ZEALAND = new CameraPosition.Builder()
			.target(new LatLng(-42.000000f, 172.000000f)).zoom(5).bearing(0).tilt(15).build();

	/**
	 * Builds the screen in a fixed order: settings and colours come first because prepareMenu and
	 * the title text use them, then the menu, disclaimer, location check, buttons and map. It then
	 * schedules the first user-centred camera move after 1 s and the first data load after 4 s.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		pushNotificationService = new Intent(this, PushNotificationManager.class);
		/* Check if we were passed a Bundle */
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			new Intent(this, Profile.class);
		}

		setContentView(R.layout.map);

		// Dev builds copy the app database to external storage; other builds hide the dev label
		// and delete any such copy, using the same file name that copyDatabaseOnSDCard writes.
		if (getResources().getBoolean(R.bool.dev)) {
			copyDatabaseOnSDCard();
		} else {
			TextView textViewDevMode = (TextView) findViewById(R.id.textViewDevMode);
			textViewDevMode.setVisibility(View.GONE);
			/* Get the SD card directory being used */

			/* Get the name of the "public DB" file being used */
			File sd = Environment.getExternalStorageDirectory();
			String backupDBPath = "cm_up_to_date3.db";
			String externalMemoryBackupDBPath = sd + "/" + backupDBPath;
			new Utilities().deleteFileIfFound(this, externalMemoryBackupDBPath);
		}
		SettingsManager.GetInstance(this);

		startTime = SystemClock.elapsedRealtime();

		mContext = this;
		Log.i("", "Screen Density " + getResources().getDisplayMetrics().density);

		// Add flag to keep screen open
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		markerToPOI = new ArrayList<POI>();

		settings = SettingsManager.GetInstance(this);
		// Any failure while reading settings is logged and skipped; text and button then keep
		// their defaults, or whatever value was read before the failure.
		try {
			colors = settings.getColors();
			text = colors.getString("BODYTEXT");
			button = colors.getString("BUTTONBG");
			
			customtitle = settings.getCustomtitle();
	
			flurrykey = settings.getFlurrykey();

			facebook = settings.getFacebook();
			twitter = settings.getTwitter();
			feedback = settings.getFeedback();
			link = settings.getLink();

			instagram = settings.getInstagram();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "MENU JSON object failed");
			e.printStackTrace();
		}

		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
		// settings colours must be in a form it accepts, such as "#808080".
		textColor = Color.parseColor(text);
		buttonColor = Color.parseColor(button);

		prepareMenu();

       
		TextView mapText = (TextView) findViewById(R.id.textViewMap);
		mapText.setTextColor(settings.getTitleHighlightColor());

        // Stored for the list-view branch of onActivityResult, which uses it as the default
        // category.
        APP_CONSTANTS.CUSTOM_ID = SettingsManager.GetInstance(this).getCategory();

		showDisclamerPopup();

		setUpLocation();

		// Opens the list view, passing the user's position as string extras when a fix is known;
		// request code 1434 brings the chosen category back to onActivityResult.
		OnClickListener showList = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelviFenMapActivity.this, CustomListView.class);
				if (mMap.getMyLocation() != null) {
					intent.putExtra("USERLAT", mMap.getMyLocation().getLatitude() + "");
					intent.putExtra("USERLON", mMap.getMyLocation().getLongitude() + "");
				}
				startActivityForResult(intent, 1434);
				overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);
			}
		};

		LinearLayout toListView = (LinearLayout) findViewById(R.id.LinearLayoutToListView);
		toListView.setOnClickListener(showList);

		ImageView currentlocation = (ImageView) findViewById(R.id.button_current_location);

		currentlocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				focusOnUserLocation(standardMapZoom);

			}
		});

		setUpMapIfNeeded();

		// After 1 s, if a fix is known, animates to the user at zoom 15, tilt 5, bearing 0 and
		// loads markers for that view. Without a map or a fix nothing happens here, and the 4 s
		// load below still runs.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mMap != null && mMap.getMyLocation() != null) {
					CameraPosition myLocation = new CameraPosition(new LatLng(mMap.getMyLocation().getLatitude(), mMap
							.getMyLocation().getLongitude()), standardMapZoom, 5, 0);

					// Animate the camera to the user's location
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(myLocation));

					// overlaysHandler and overlaysRunnable are assigned further down in onCreate,
					// which has returned before this delayed runnable runs on the main thread.
					overlaysHandler.post(overlaysRunnable);
				}

			}
		}, 1000);

		ImageView menu = (ImageView) findViewById(R.id.ImageViewMenuButton);

		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popup != null && popup.isShowing()) {
					popup.dismiss();
				}

				toggle();
			}

		});

		final ImageView satelliteToggle = (ImageView) findViewById(R.id.imageViewMapType);
		satelliteToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips between the satellite and normal map types and swaps the button image to
				// match.
				if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
					satelliteToggle.setImageResource(R.drawable.yha_google_map_view_button);
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				} else {
					satelliteToggle
							.setImageResource(R.drawable.yha_google_satellite_view_button);
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

				}
			}
		});
			service = new Intent(this, ExtractionService.class);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		overlaysHandler = new Handler();

		// Shared reload step posted by every trigger: it checks for a user message, starts a
		// SelvifenTask with the visible region's near-left and far-right corners, and saves the
		// user's position in the background when a fix is known.
		overlaysRunnable = new Runnable() {

			@Override
			public void run() {

				AlertDialogFactory factory = new AlertDialogFactory(SelviFenMapActivity.this);
				factory.checkForUserMessage();

				if (mMap != null) {
					Log.i("", "REPOLLING DATABASE ");
					// Arguments go in the order near-left longitude, near-left latitude, far-right
					// longitude, far-right latitude, which doInBackground reads as minX, minY,
					// maxX, maxY.
					new SelvifenTask()
							.execute(mMap.getProjection().getVisibleRegion().nearLeft.longitude, mMap.getProjection()
									.getVisibleRegion().nearLeft.latitude, mMap.getProjection().getVisibleRegion().farRight.longitude, mMap
									.getProjection().getVisibleRegion().farRight.latitude);
					if (mMap.getMyLocation() != null) {
						new UpdateUserLocationTask().execute(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
					}
				}
			}
		};
		// Calling removeCallbacks before each post keeps at most one pending reload of this
		// runnable; the same pattern is used wherever it is posted.
		overlaysHandler.removeCallbacks(overlaysRunnable);
		overlaysHandler.postDelayed(overlaysRunnable, 4000);
		// Restores the category saved by the previous menu choice, so the first load uses it.
		categorySearch = SelviFenPreferences.getLastCategoryID(this);

		DealManager.GetInstance().setHolder((LinearLayout) findViewById(R.id.linearLayoutDealHolder));
		DealManager.GetInstance().setActivity(this);

	}

	private double startTime;

	/**
	 * Does nothing without a location fix; otherwise animates to the user at the given zoom with
	 * tilt 5 and bearing 0.
	 */
	private void focusOnUserLocation(float zoom) {
		if (mMap.getMyLocation() != null) {
			CameraPosition myLocation = new CameraPosition(new LatLng(mMap.getMyLocation().getLatitude(), mMap
					.getMyLocation().getLongitude()), zoom, 5, 0);

			// Animate the camera to the user's location
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(myLocation));
		}
	}

	/**
	 * Only warns: when neither GPS nor network location is enabled a GPS dialog is shown, and the
	 * screen carries on either way.
	 */
	private void setUpLocation() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		LogSelviFen.d(TAG, "Gps:" + isGPSEnabled);
		LogSelviFen.d(TAG, "Network:" + isNetworkEnabled);

		if (!isGPSEnabled && !isNetworkEnabled) {
			AlertDialogFactory factory = new AlertDialogFactory(this);
			factory.showGpsDialog();
		}
	}

	/**
	 * Builds the sliding menu; it runs from onCreate and again from onRestart, each time creating
	 * a new adapter from the saved category name and id.
	 */
	private void prepareMenu() {

		setBehindContentView(R.layout.slidemenu);

		ListView listView = (ListView) findViewById(R.id.menu_listview);

		adapterMenu = new MenuAdapter(this, SelviFenPreferences.getLastCategory(this),
                SelviFenPreferences.getLastCategoryID(this));
		OnClickListener onClickListenerAddPOI;

		buttonIncomingTop = (Button) findViewById(R.id.buttonAddnewPoi);
		
		TextView addpoi = (TextView) findViewById(R.id.textViewAddPoi);
		
		// Both the add button and its label open AddPOIActivity asking for a main category;
		// request code 1230 returns to onActivityResult.
		onClickListenerAddPOI = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(SelviFenMapActivity.this, AddPOIActivity.class);
				intent.putExtra(SelectCategoryActivity.TYPE_REQUEST, SelectCategoryActivity.TYPE_REQUEST_SELECT_MAIN_CATEGORY);
				startActivityForResult(intent, 1230);
				overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);
			}
		};

		buttonIncomingTop.setOnClickListener(onClickListenerAddPOI);
		
		addpoi.setTypeface(FontFactory.GetInstance().mediumItalic());
		addpoi.setTextColor(settings.getTitleHighlightColor());
		addpoi.setOnClickListener(onClickListenerAddPOI);

		listView.setAdapter(adapterMenu);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dispatch is by the entry's class, tested in this order with the first match
				// winning, so the custom-reskin test runs before the generic ColumnEntry test.
				final Column columnSelected = adapterMenu.getColumnAtPosition(position);
				LogSelviFen.d(TAG, "Clicked on " + position + ", columnS:" + columnSelected.getClass());

				// Any deal radius circle drawn by an earlier -1001 tap is removed on every menu
				// tap.
				if (mapRadiusCircle != null) {
					mapRadiusCircle.remove();
				}

				if (columnSelected instanceof ColumnEntrySettingsTitle) {
					// do nothing
				} else if (columnSelected instanceof ColumnEntryCustomReSkin){
                    // Negative ids pick an action: -1 about us, -2 Twitter, -3 Facebook, -4
                    // feedback mail, -5 link, -6 Instagram, -9 our story, and -1000 and -1001 map
                    // views. Any other id is treated as a category to show on the map.
                    switch((int)columnSelected.categoryID){
                        // Clears mapAnimated so that the next -1000 load fits the camera to its
                        // results, see onPostExecute.
                        case -1000:
                            updateMap = true;
                            mapAnimated = false;
                            break;
                        case -1:
                            updateMap = false;
                            final Intent i = new Intent(SelviFenMapActivity.this, CustomAboutUs.class);
                            startActivity(i);
                            overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);
                            parameters = new HashMap<String, String>();
                            parameters.put("Category", columnSelected.categoryName);
                            parameters.put("User_id", SelviFenPreferences.getUserID(mContext));
                            parameters.put("Category_id", String.valueOf(columnSelected.categoryID));
                            FlurryAgent.logEvent("Menu_tap", parameters);
                            GeoZoneTracker.trackEventCategory("Menu_tap",null, columnSelected.categoryID, columnSelected.categoryName);
                            break;
                        case -2:
                            updateMap = false;
                            doTwitter();
                            parameters = new HashMap<String, String>();
                            parameters.put("Category", columnSelected.categoryName);
                            parameters.put("User_id", SelviFenPreferences.getUserID(mContext));
                            parameters.put("Category_id", String.valueOf(columnSelected.categoryID));
                            FlurryAgent.logEvent("Menu_tap", parameters);
                            GeoZoneTracker.trackEventCategory("Menu_tap",null, columnSelected.categoryID, columnSelected.categoryName);
                            break;
                        case -3:
                            updateMap = false;
                            doFacebook();
                            parameters = new HashMap<String, String>();
                            parameters.put("Category", columnSelected.categoryName);
                            parameters.put("User_id", SelviFenPreferences.getUserID(mContext));
                            parameters.put("Category_id", String.valueOf(columnSelected.categoryID));
                            FlurryAgent.logEvent("Menu_tap", parameters);
                            GeoZoneTracker.trackEventCategory("Menu_tap",null, columnSelected.categoryID, columnSelected.categoryName);
                            break;
                        case -4:
                            updateMap = false;
                            final Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setType("text/plain");
                            // Builds a mailto URI to the feedback address with the subject
                            // Feedback; only spaces are replaced with %20, and every other
                            // character passes through as it is.
                            Uri data = Uri.parse(("mailto:" + feedback + "?subject=" + "Feedback").replace(" ", "%20"));
                            intent.setData(data);
                            startActivity(Intent.createChooser(intent, "Send Feedback with:"));
                            parameters = new HashMap<String, String>();
                            parameters.put("Category", columnSelected.categoryName);
                            parameters.put("User_id", SelviFenPreferences.getUserID(mContext));
                            parameters.put("Category_id", String.valueOf(columnSelected.categoryID));
                            FlurryAgent.logEvent("Menu_tap", parameters);
                            GeoZoneTracker.trackEventCategory("Menu_tap",null, columnSelected.categoryID, columnSelected.categoryName);
                            break;
                        case -5:
                            updateMap = false;
                            final Intent intentLink = new Intent(Intent.ACTION_VIEW);
                            intentLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentLink.setData(Uri.parse(link));
                            startActivity(intentLink);
                            overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);
                            parameters = new HashMap<String, String>();
                            parameters.put("Category", columnSelected.categoryName);
                            parameters.put("User_id", SelviFenPreferences.getUserID(mContext));
                            parameters.put("Category_id", String.valueOf(columnSelected.categoryID));
                            FlurryAgent.logEvent("Menu_tap", parameters);
                            GeoZoneTracker.trackEventCategory("Menu_tap",null, columnSelected.categoryID, columnSelected.categoryName);
                            break;
                        case -6:
                            updateMap = false;
                            final Intent intentInsta = new Intent(Intent.ACTION_VIEW);
                            intentInsta.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentInsta.setData(Uri.parse(instagram));
                            startActivity(intentInsta);
                            overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);
                            parameters= new HashMap<String, String>();
                            parameters.put("Category", columnSelected.categoryName);
                            parameters.put("User_id", SelviFenPreferences.getUserID(mContext));
                            parameters.put("Category_id", String.valueOf(columnSelected.categoryID));
                            FlurryAgent.logEvent("Menu_tap", parameters);
                            GeoZoneTracker.trackEventCategory("Menu_tap", null, columnSelected.categoryID, columnSelected.categoryName);
                            break;
                        case -9:
                            updateMap = false;
                            Intent ourStoryIntent = new Intent(SelviFenMapActivity.this, OurStoryActivity.class);
                            startActivity(ourStoryIntent);
                            overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);
                            parameters = new HashMap<String, String>();
                            parameters.put("Category", columnSelected.categoryName);
                            parameters.put("User_id", SelviFenPreferences.getUserID(mContext));
                            parameters.put("Category_id", String.valueOf(columnSelected.categoryID));
                            FlurryAgent.logEvent("Menu_tap", parameters);
                            GeoZoneTracker.trackEventCategory("Menu_tap", null, columnSelected.categoryID, columnSelected.categoryName);
                            break;
                        // Zooms out to level 9 around the user and draws the deal radius, in
                        // meters from DealManager. Without a location fix no radius is drawn, and
                        // the deals still load. Stroke alpha 0x99 is 153/255, about 60% opaque; fill alpha
                        // 0x10 is 16/255, about 6%.
                        case -1001:
                            updateMap = true;
                            focusOnUserLocation(9);
                            if (mMap.getMyLocation() == null)
                                break;
                            CircleOptions circleOptions = new CircleOptions()
                                    .center(new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude()))   //set center
                                    .radius(DealManager.getDealRadius())   //set radius in meters
                                    .strokeColor(0x9900A3D0)
                                            .strokeWidth(2)
                                            .fillColor(0x1000A3D0);
                            mapRadiusCircle = mMap.addCircle(circleOptions);

                            break;
                        default:
                            updateMap = true;
                            LogSelviFen.d(TAG, "Clicked on custom :" + columnSelected.categoryID + " which is ");
                            break;
                    }

                    // Only entries that leave updateMap true change the shown category: they save
                    // it, mark the menu entry, set reset and repost the reload at once.
                    if (updateMap) {
                        categorySearch = columnSelected.categoryID;
                        LogSelviFen.d(TAG,
                                "Clicked on custom :" + columnSelected.categoryID + " which is " + columnSelected.categoryName);
                        SelviFenPreferences.saveLastCategoryID(SelviFenMapActivity.this, columnSelected.categoryID);
                        SelviFenPreferences.saveLastCategory(SelviFenMapActivity.this, columnSelected.categoryName);
                        DataManager.GetInstance().hasSelectedCategory(columnSelected.categoryID);
                        adapterMenu.setChecked(columnSelected.categoryID, "listView.setOnItemClickListene");
                        reset = true;
                        overlaysHandler.removeCallbacks(overlaysRunnable);
                        overlaysHandler.post(overlaysRunnable);

                        parameters = new HashMap<String, String>();
                        parameters.put("Category", columnSelected.categoryName);
                        parameters.put("User_id", SelviFenPreferences.getUserID(mContext));
                        parameters.put("Category_id", String.valueOf(columnSelected.categoryID));
                        FlurryAgent.logEvent("Menu_tap", parameters);
                        GeoZoneTracker.trackEventCategory("Menu_tap", null, columnSelected.categoryID, columnSelected.categoryName);
                    }
                    // The sliding menu is toggled after every custom entry, whether or not the map
                    // changes.
                    toggle();
                }else if (columnSelected instanceof ColumnEntry) {

                    // Generic entries always reload the map, even when the name is null and
                    // categorySearch falls back to -1.
                    toggle();

                    // categorySearch stays -1, no category, when the tapped entry has no name.
                    categorySearch = (long) -1;

                    showFavorites = false;
                    String categoryToSearchName = columnSelected.categoryName;
                    if (categoryToSearchName != null) {
                        categorySearch = columnSelected.categoryID;
                        LogSelviFen.d(TAG, "Clicked on:" + columnSelected.categoryID + " which is " + columnSelected.categoryName);

                    }

                    adapterMenu.setChecked(columnSelected.categoryID, "listView.setOnItemClickListene");
                    reset = true;
                    overlaysHandler.removeCallbacks(overlaysRunnable);
                    overlaysHandler.post(overlaysRunnable);
                    SelviFenPreferences.saveLastCategory(SelviFenMapActivity.this, columnSelected.categoryName);
                    SelviFenPreferences.saveLastCategoryID(SelviFenMapActivity.this, columnSelected.categoryID);
                    DataManager.GetInstance().hasSelectedCategory(columnSelected.categoryID);

                    parameters = new HashMap<String, String>();
                    parameters.put("Category", columnSelected.categoryName);
                    parameters.put("User_id", SelviFenPreferences.getUserID(mContext));
                    parameters.put("Category_id", String.valueOf(columnSelected.categoryID));
                    FlurryAgent.logEvent("Menu_tap", parameters);
                    GeoZoneTracker.trackEventCategory("Menu_tap", null, columnSelected.categoryID, columnSelected.categoryName);
                }

            }

			private void doInstagram() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(instagram));
				startActivity(intent);
				overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);

			}

			// Opens the Twitter URL from settings in whatever app handles it, with the new-task
			// flag set on the view intent.
			private void doTwitter() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(twitter));
				startActivity(intent);
				overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);
			}

			private void doFacebook() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(facebook));
				startActivity(intent);
				overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);
			}

		});

        // The categories option opens SelectCategoryActivity; its choice returns through request
        // code 1232.
        adapterMenu.setListenerMenu(new Column.ColumnClickOptionListener() {

			@Override
            public void onClick(View v, Menu menu) {
                if (menu == Menu.CATEGORIES) {
					LogSelviFen.d(TAG, "search for ");
					Intent i = new Intent(SelviFenMapActivity.this, SelectCategoryActivity.class);
					startActivityForResult(i, 1232);

				}

			}
		});

		// Check showing transparent shadow on left
		getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
		getSlidingMenu().setShadowDrawable(R.drawable.shadow);

		// We put cutoff for sliding menu on the right
		getSlidingMenu().setBehindOffsetRes(R.dimen.actionbar_home_width);
		getSlidingMenu().setBehindScrollScale(.2f);

	}
    /**
     * Category passed to DataManager.get: -1 means no category, and -1000 and -1001 are set by
     * their menu entries. It is static, so it outlives this instance within the same process.
     */
    private static Long categorySearch = (long) -1;

	/**
	 * Handles three request codes: 1232 from the category picker, 1434 from the list view and 1230
	 * from adding a POI. Code 0, used for DisclaimerActivity, has no branch.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1232) {
            if (resultCode == RESULT_OK) {
                final String categoryNameSearch = data.getStringExtra("category");
                final long categoryIDSearch = data.getLongExtra("categoryID", -1);

				// Runs 200 ms later: clears all markers and the tracked list, sets and saves the
				// chosen category, reloads and refreshes the menu, then toggles the menu another
				// 300 ms after that.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mMap.clear();
						markerToPOI.clear();
                        categorySearch = (long) -1;

						adapterMenu.setChecked(categoryIDSearch, "onActivityResult");

						parameters = new HashMap<String,String>();
						parameters.put("Search_Category", categoryNameSearch);
						parameters.put("User_id", SelviFenPreferences.getUserID(mContext));
						parameters.put("Search_CategoryID", String.valueOf(categoryIDSearch));
						FlurryAgent.logEvent(TAG, parameters);
						// Without a category name the search stays at -1, while the id is still
						// saved and checked in the menu.
						if (categoryNameSearch != null) {
							categorySearch = categoryIDSearch;
						}

						SelviFenPreferences.saveLastCategory(SelviFenMapActivity.this, categoryNameSearch);
						SelviFenPreferences.saveLastCategoryID(SelviFenMapActivity.this, categoryIDSearch);
                        reset = true;
						overlaysHandler.removeCallbacks(overlaysRunnable);
						overlaysHandler.post(overlaysRunnable);
						adapterMenu.notifyDataSetInvalidated();
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								toggle();
							}
						}, 300);

						Log.i("", "Alert request categoryNameSearch " + categoryNameSearch + " categoryIDSearch "
								+ categoryIDSearch);

					}
				}, 200);

			}
		}

        if(requestCode == 1434){
            // Reads the category chosen in the list view, defaulting to APP_CONSTANTS.CUSTOM_ID,
            // and reloads with reset set; resultCode is not checked in this branch.
            Long cat = data.getLongExtra("CAT", APP_CONSTANTS.CUSTOM_ID);
            reset = true;
            categorySearch = cat;
            adapterMenu.setChecked(cat, "listView.setOnItemClickListene");
            adapterMenu.notifyDataSetInvalidated();
            overlaysHandler.removeCallbacks(overlaysRunnable);
            overlaysHandler.post(overlaysRunnable);
        }

		// Only RESULT_POI_ADDED from AddPOIActivity shows the thank-you message.
		if (requestCode == 1230 && resultCode == AddPOIActivity.RESULT_POI_ADDED) {			
			AlertDialogFactory adf = new AlertDialogFactory(this);
			
			// Honeycomb and later get the factory's thank-you dialog; older versions get a native
			// dialogue with the same message.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				adf.showThankYou();
			}
			else {
				adf.showNativeDialogue("Thank you for contributing !", "Your item will show up as soon as it is approved");
			}
		}
		
	}

	/**
	 * Polling is ended here, in onPause and in onDestroy, so endPolling can be reached more than
	 * once for one instance.
	 */
	@Override
	public void finish() {
		super.finish();
		poll.endPolling();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		poll.endPolling();

	}

	/**
	 * Stops polling. Polling is restarted in onResume()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		doUserLocationUpdate = false;
		poll.endPolling();
	}

	/**
	 * Restarts what onPause stopped, user location updates and polling. setUpMapIfNeeded covers a
	 * map that could not be obtained earlier, and the push notification service started in onStop
	 * is stopped while the screen is visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		{
			AlertDialogFactory factory = new AlertDialogFactory(this);
			factory.checkForUserMessage();
		}
		doUserLocationUpdate = true;
		setUpMapIfNeeded();

		poll.start();

			stopService(pushNotificationService);

	}

	/**
	 * Sets up the map if it is possible to do so (i.e., the Google Play services APK is correctly installed) and the map
	 * has not already been instantiated.. This will ensure that we only ever call {@link #setUpMap()} once when {@link
	 * #mMap} is not null.
	 * <p/>
	 * If it isn't installed {@link SupportMapFragment} (and {@link com.google.android.gms.maps.MapView
	 * MapView}) will show a prompt for the user to install/update the Google Play services APK on their device.
	 * <p/>
	 * A user can return to this FragmentActivity after following the prompt and correctly installing/updating/enabling
	 * the Google Play services. Since the FragmentActivity may not have been completely destroyed during this process
	 * (it is likely that it would only be stopped or paused), {@link #onCreate(Bundle)} may not be called again so we
	 * should call this method in {@link #onResume()} to guarantee that it will be called.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {

				setUpMap();
			}
		}
	}

	/**
	 * Configures the map UI settings, listeners, info window adapter and initial camera position.
	 * <p/>
	 * This should only be called once and when we are sure that {@link #mMap} is not null.
	 */
	private void setUpMap() {
		// Hides the built-in zoom, my-location and compass controls and disables rotation; the
		// screen has its own location button, and the user's location dot stays enabled.
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setTiltGesturesEnabled(true);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.setMyLocationEnabled(true);

		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMarkerDragListener(this);

		// moveCamera jumps without animation, so the map opens on the New Zealand view until the
		// delayed move to the user.
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(NEW_ZEALAND));

		mMap.setOnCameraChangeListener(new OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				LogSelviFen.d(TAG, "Has moved" + position);
                // Each camera change reposts the reload 100 ms later and replaces any still
                // pending, so changes that come within 100 ms of each other give one load. Changes
                // during a running load are ignored, and reset is cleared so the merge does not
                // prune by category.
                if (!isBusyLoading) {
                    SelviFenMapActivity.reset = false;
                    overlaysHandler.removeCallbacks(overlaysRunnable);
                    overlaysHandler.postDelayed(overlaysRunnable, 100);
                }
			}
		});


		mMap.setInfoWindowAdapter(new InfoWindowAdapter() {

			// Use default InfoWindow frame
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null keeps the default frame, which is filled by getInfoContents.
				return null;
			}

			// Defines the contents of the InfoWindow
			@Override
			public View getInfoContents(Marker marker) {

				View v = getLayoutInflater().inflate(R.layout.custommarker, null);

				TextView tvTitle = (TextView) v.findViewById(R.id.title);
				tvTitle.setText(marker.getTitle());
				TextView tvSnippet = (TextView) v.findViewById(R.id.snippet);
				// The address stored as the snippet is not shown; only the title appears.
				tvSnippet.setText("");

				// Returning the view containing InfoWindow contents
				return v;

			}
		});

	}

	/**
	 * Loads POIs for a map region off the main thread and hands them to addMarkersToMap on the
	 * main thread; isBusyLoading is set for the length of the run.
	 */
	private class SelvifenTask extends AsyncTask<Double, Integer, POI[]> {
		@Override
		protected void onPreExecute() {
			isBusyLoading = true;
		}

		@Override
		protected POI[] doInBackground(Double... params) {

            double minX = params[0];// longitude
            double minY = params[1];// latitude
            double maxX = params[2];// longitude
            double maxY = params[3];// latitude
			// This single null slot is returned if the query throws before the array is resized;
			// addMarkersToMap and the bounds loop skip null entries.
			POI[] newMarkerToPOI = new POI[1];
			try {
				LogSelviFen.d(TAG, "poisstart with x:[" + minX + "-" + maxX + "] and y:[" + minY + "-" + maxY + "]");

				// When the region crosses the 180° meridian the east edge is numerically smaller,
				// so 360 is added: a view from 170 to -170 becomes 170 to 190.
				if (maxX < minX) {
					maxX += 360;
				}
				int threshHoldsizeOfMarker = 30;
                // Bounds are passed as {minX, maxX, minY, maxY}, an order that differs from the
                // task's arguments; 30 is passed through unchanged together with the current
                // category.
                nz.co.selvifen.poi.POI[] pois = DataManager.GetInstance().get(new Double[]{minX, maxX, minY, maxY}, threshHoldsizeOfMarker, categorySearch);
				Log.d(TAG, "query get: pois length " + pois.length);

				// The result array matches the query length; a POI whose constructor throws leaves
				// its slot null, because index is advanced before the constructor runs.
				newMarkerToPOI = new POI[pois.length];
				// An empty query gives an empty array, which makes addMarkersToMap clear the map.
				if (pois == null || pois.length == 0) {
					newMarkerToPOI = new POI[0];
				} else {
					int index = 0;
                    for (nz.co.selvifen.poi.POI poi : pois) {
						Log.d("", "query get poi.ID " + poi.getID());
						Log.d("", "query get  poi.address " + poi.getAddress());
						Log.d("", "query get  poi.icon  " + poi.getIcon());
						Log.d("", "query get  poi.longitude  " + poi.getLongitude());
						Log.d("", "query get  poi.latitude  " + poi.getLatitude());
						Log.d("", "query get  poi.name " + poi.getName());
						Log.d("", "query get  poi.image " + poi.getImage());

						// For one specific custom title together with one specific icon name, the
						// fixed int icon key 69 is used through the numeric constructor; every
						// other POI uses its string icon key.
						if (customtitle.equalsIgnoreCase("Holiday Parks Member")
								&& poi.getIcon().equalsIgnoreCase("11_nsc")) {
							newMarkerToPOI[index++] = new POI(poi.getID(), poi.getAddress(), 69, poi
									.getLongitude(), poi.getLatitude(), poi.getName(), poi.getImage(), poi
									.getCat());
						} else {
							try {
								newMarkerToPOI[index++] = new POI(poi.getID(), poi.getAddress(), poi
										.getIcon(), poi.getLongitude(), poi.getLatitude(), poi.getName(), poi
										.getImage(), poi.getCat());
							} catch (Exception e) {
								e.printStackTrace();
								ErrorReporter.GetInstance().report(e, getClass().getSimpleName());
							}
						}

					}
				}
			} catch (Exception e) {
                ErrorReporter.GetInstance().report(e, TAG);
				e.printStackTrace();
			}
			// Exceptions are reported to ErrorReporter and never reach onPostExecute; whatever was
			// built so far is returned.
			return newMarkerToPOI;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(POI[] newMarkers) {

			// Markers are merged first and isBusyLoading is cleared afterwards, so camera changes
			// from this point trigger loads again.
			addMarkersToMap(newMarkers);
			isBusyLoading = false;
			// For category -1000 only, the first non-empty result fits the camera to all returned
			// POIs with 100 px padding, and mapAnimated then blocks further fits until that menu
			// entry is tapped again. The fitted camera move itself fires onCameraChange, which
			// schedules a new load.
			if (categorySearch == -1000L
                    && !mapAnimated) {

				LatLngBounds.Builder bounds = new LatLngBounds.Builder();
				boolean any = false;

				// Null slots are skipped; with no result at all the camera stays.
				for (POI poi : newMarkers) {
					if (poi != null) {
						bounds.include(new LatLng(poi.latitude, poi.longitude));
						any = true;
					}
				}

				if (any) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
					mapAnimated = true;
				}
			}
			Log.i("", "BOUNDS BUILDER ");

		}

	}

	/**
	 * @param newMarkersArray -> markers to put into map; markerToPOI -> all previous markers on map
	 */
	private void addMarkersToMap(POI[] newMarkersArray) {
		// An empty result clears every marker and the tracked list, provided the map is ready.
		if (newMarkersArray.length == 0) {
			clearMap();
		}

		if (newMarkersArray == null || newMarkersArray.length == 0) {
			return;
		}
		if (mMap == null) {
			return;
		}

        // This box uses near-left as the minimum corner and far-right as the maximum, and the
        // comparisons below are strict, so a POI exactly on an edge counts as outside.
        double minX = mMap.getProjection().getVisibleRegion().nearLeft.longitude;
        double maxX = mMap.getProjection().getVisibleRegion().farRight.longitude;
        double minY = mMap.getProjection().getVisibleRegion().nearLeft.latitude;
        double maxY = mMap.getProjection().getVisibleRegion().farRight.latitude;
		// With reset set, a tracked POI stays only if it is inside that box and its categoryId
		// equals categorySearch; all others are removed from the map and the list. For example,
		// after switching to category 7, a tracked category 3 POI that is still in view is
		// dropped.
		if (reset) {
			Iterator<POI> it = markerToPOI.iterator();
			while (it.hasNext()) {
                POI poi = it.next();

            if(poi.longitude>minX&&poi.longitude<maxX
                   &&poi.latitude>minY&&poi.latitude<maxY
                   &&poi.categoryId == categorySearch){

               }else{
                   poi.removeFromMap();
                   it.remove();

               }
            }
		}

		// Appends each non-null new POI whose poi_id is not yet tracked; for a duplicate, the
		// existing object and its drawn marker are kept.
		boolean displayed = false;
		// prepare new markers
        for (POI newMarker : newMarkersArray) {
            for (POI existingPoi : markerToPOI) {
                if(existingPoi!=null&&newMarker!=null){
                    if (existingPoi.poi_id == newMarker.poi_id) {
                        Log.i(TAG, "MAPMARKER already displayed " + newMarker.title);
                        displayed = true;
                        break;
                    }
                }

            }
            if (!displayed) {
                if (newMarker != null) {
                    LogSelviFen.e(TAG, "add " + newMarker.poi_id);
                    markerToPOI.add(newMarker);
                }
            } else {
                // displayed is reset after each duplicate so the next new POI starts unmarked.
                displayed = false;
            }
        }

		int i = 0;
		VisibleRegion vr = mMap.getProjection().getVisibleRegion();
		while (markerToPOI != null && i < markerToPOI.size()) {
			POI poi = markerToPOI.get(i);
			// A POI is dropped here only when its latitude is outside the near-right and far-left
			// latitudes and its longitude is also outside their longitudes, and it is not the last
			// tapped POI. The index advances only when nothing is removed, because a removal
			// shifts the list.
			if ((poi.latitude < vr.nearRight.latitude || poi.latitude > vr.farLeft.latitude)
                    && (poi.longitude > vr.nearRight.longitude || poi.longitude < vr.farLeft.longitude)
                    && lastClicked != poi.poi_id) {
                LogSelviFen.e(TAG, " MAPMARKER remove not in area" + poi.poi_id);
                poi.removeFromMap();
                markerToPOI.remove(poi);
                LogSelviFen.d(TAG, "remove");
			} else {
				i++;
			}
		}
		i = 0;
		if (markerToPOI != null) {
            // Caps the list at 40 by removing from the front, where the oldest entries are,
            // skipping the last tapped POI; with 45 tracked and none tapped, index 0 is removed
            // five times. The loop also stops once i reaches size - 1.
            while (markerToPOI.size() > 40 && i < markerToPOI.size() - 1) {
				POI poi = markerToPOI.get(i);
				if (lastClicked != poi.poi_id) {
					LogSelviFen.e(TAG, "remove cos too many " + poi.poi_id + " : " + poi.title);
					poi.removeFromMap();
					markerToPOI.remove(poi);
					LogSelviFen.d(TAG, "remove");
				} else {
					i++;
				}
			}
		}
		// Draws every tracked POI; addToMap skips the ones already drawn.
		for (POI poi : markerToPOI) {
			poi.addToMap();
		}

	}

	/**
	 * Removes every marker and circle from the map and empties the tracked list; when the map is
	 * missing only the toast appears.
	 */
	public void clearMap() {

		if (checkReady()) {
			mMap.clear();
			markerToPOI.clear();
		}

	}

	/**
	 * Used as a guard before map work; it shows a short map_not_ready toast each time it fails.
	 */
	private boolean checkReady() {
		if (mMap == null) {
			Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Marks the app as in the foreground, binds the poll callback and starts the Flurry session
	 * with the key read from settings; onStop ends that session.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AppWatcher.GetInstance().setInBackGround(false);

        poll = PollManager.GetInstance(SelviFenMapActivity.this);
		poll.setCallback(executorCallback);
		
		FlurryAgent.onStartSession(this, flurrykey);
		FlurryAgent.setCaptureUncaughtExceptions(true);

	}

	/**
	 * Marks the app as in the background and ends the Flurry session; if AppWatcher then reports
	 * background, the push notification service starts, and onResume stops it again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		AppWatcher.GetInstance().setInBackGround(true);

		FlurryAgent.onEndSession(this);

		if (AppWatcher.GetInstance().isInBackGround()) {

			LogSelviFen.d(TAG, "PushManager Starting");
				startService(pushNotificationService);

		}

	}

	/**
	 * Finds the tracked POI whose marker was tapped, opens its Profile with its id and the
	 * settings category, then logs the view. A marker that no tracked POI holds opens nothing.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {

		LogSelviFen.d(TAG, "Click on " + marker.getTitle());
		if (markerToPOI != null) {

			for (POI poi : markerToPOI) {
				if (poi.marker.equals(marker)) {

                    Intent intent = new Intent(SelviFenMapActivity.this, Profile.class);
					intent.putExtra("POI_ID", poi.poi_id);
					intent.putExtra("CAT", SettingsManager.GetInstance(this).getCategory());
                    // sentFromPopUp is "true" only for the -1000 and -1001 views; in both cases
                    // the POI id is also stored as the deal POI id.
                    if (categorySearch == -1000L
                            || categorySearch == -1001L) {
						SelviFenPreferences.getInstance().putSentFromPopUp("true");
					} else {
						SelviFenPreferences.getInstance().putSentFromPopUp("false");
					}

					SelviFenPreferences.getInstance().setDealPoiID(String.valueOf(poi.poi_id));

					DEV_FLAGS.APP_ACTIVITY_OPEN = true;
					
					startActivity(intent);
					overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);

					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("Lang", Translator.GetInstance(this).getLanguage());
					parameters.put("from_where", "map");
					parameters.put("User_id", SelviFenPreferences.getUserID(mContext));
					parameters.put("Poi_id", String.valueOf(poi.poi_id));
					FlurryAgent.logEvent("Poi_profile_shown", parameters);
					
					GeoZoneTracker.trackEvent("Poi_profile_shown", "map", poi.poi_id);

				}
			}

		}
	}

	/**
	 * Records the tapped POI in lastClicked so pruning keeps it, and logs the tap. Returning false
	 * lets the map run its default action, centering on the marker and opening its info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (markerToPOI != null) {

			for (POI poi : markerToPOI) {
				if (poi.marker.equals(marker)) {

					LogSelviFen.e(TAG, "clicked on " + poi.poi_id);
					lastClicked = poi.poi_id;

					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("Lang", Translator.GetInstance(this).getLanguage());
					parameters.put("User_id", SelviFenPreferences.getUserID(mContext));
					parameters.put("Poi_id", String.valueOf(poi.poi_id));
					FlurryAgent.logEvent("Poi_marker_tap", parameters);
					
					GeoZoneTracker.trackEvent("Poi_marker_tap", null, poi.poi_id);
				}
			}

			return false;
		}
		return false;

	}

    /**
     * Shows popup_algo near the add-POI button, offset 4.8 button widths to the left and two
     * thirds of its height down; a button 100 px wide and 60 px tall gives offsets of -480 and 40.
     * The close button dismisses it.
     */
    private void showPopup() {

        int[] location = new int[2];

        // Get the x, y location and store it in the location[] array
        // location[0] = x, location[1] = y.
        buttonIncomingTop.getLocationOnScreen(location);

        // Initialize the Point with x, and y positions
        positionIncoming = new Point();
        positionIncoming.x = location[0];
        positionIncoming.y = location[1];

        // Inflate the popup_layout.xml
		LinearLayout viewGroup = (LinearLayout) findViewById(R.id.popup);
		View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.popup_algo, viewGroup);

        // Creating the PopupWindow
		final PopupWindow popup = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        int OFFSET_X = (int) -(buttonIncomingTop.getWidth()*4.8);
        int OFFSET_Y = (buttonIncomingTop.getHeight()*2)/3;
        
		// PopupWindow uses its background drawable to handle touches outside it and the back key;
		// an empty BitmapDrawable provides one with nothing drawn.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(layout, Gravity.NO_GRAVITY, positionIncoming.x + OFFSET_X,
                positionIncoming.y + OFFSET_Y);

        // Getting a reference to Close button, and close the popup when clicked.
		Button close = (Button) layout.findViewById(R.id.buttonClosePopUp);
		close.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				popup.dismiss();
			}
		});
	}

	/**
	 * Uses the same placement scheme from the menu button, with a vertical offset of nine tenths
	 * of its height in integer steps: a height of 60 gives 60 - 6 = 54. Tapping anywhere on the
	 * popup dismisses it.
	 */
	private void showMenuButtonPopup() {
		ImageView menuButton = (ImageView) findViewById(R.id.ImageViewMenuButton);
		int[] location = new int[2];

		// Get the x, y location and store it in the location[] array
		// location[0] = x, location[1] = y.
		menuButton.getLocationOnScreen(location);

		// Initialize the Point with x, and y positions
		positionIncoming = new Point();
		positionIncoming.x = location[0];
		positionIncoming.y = location[1];

		// Inflate the popup_layout.xml
		LinearLayout viewGroup = (LinearLayout) findViewById(R.id.yha_popup);
		View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.yha_popup, viewGroup);

		// Creating the PopupWindow, kept so that the menu button and key can close it
		popup = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		
	    int OFFSET_X = (int) -(menuButton.getWidth()*4.8);
        int OFFSET_Y = (menuButton.getHeight() - (menuButton.getHeight() / 10));
	    
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(layout, Gravity.NO_GRAVITY, positionIncoming.x + OFFSET_X, positionIncoming.y
				+ OFFSET_Y);

		// Close the popup when it is clicked.
		layout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				popup.dismiss();
			}
		});
	}

	/**
	 * Shows the terms until the stored agreed version reaches 3. On Honeycomb and later a dialog
	 * is used whose agree button saves 3, closes it and may show the info popup; older versions
	 * open DisclaimerActivity instead.
	 */
	private void showDisclamerPopup() {

		int AGREED_VERSION = 3;
		if (SelviFenPreferences.getTermsVersionNoAgreed() < AGREED_VERSION) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				AlertDialogFactory factory = new AlertDialogFactory(this);
				final Dialog disclaimer = factory.showDisclaimer();

				factory.getAgreeButton().setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (disclaimer.isShowing()) {
							SelviFenPreferences.setTermsVersionNoAgreed(AGREED_VERSION);
							disclaimer.dismiss();
							showInfoPopup();
						}

						// Scheduled on every agree tap, even when the dialog was already closed,
						// so the menu-button popup appears 3 s later.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								showMenuButtonPopup();

							}
						}, 3000);

					}
				});

				disclaimer.show();
			} else {
				Intent disclaimerIntent = new Intent(this, DisclaimerActivity.class);
				startActivityForResult(disclaimerIntent, 0);
			}

		}

	}

	/**
	 * For one build type only, shows the add-POI popup 3 s later when the open counter from
	 * countOpen is 2, 4 or 6.
	 */
	private void showInfoPopup() {
		if (Decorator.GetInstance(this).currentBuildType == 9877) {

			int counter = SelviFenPreferences.countOpen();
			if (counter == 2 || counter == 4 || counter == 6) {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						showPopup();
					}
				}, 3000);
			}

		}
	}

	/**
	 * The hardware menu key toggles the sliding menu, closes any menu-button popup and is
	 * consumed; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggle();
			if (popup != null) {
				if (popup.isShowing()) {
					popup.dismiss();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rebuilds the menu so it reflects the category saved while the activity was stopped.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		prepareMenu();
	}

	/**
	 * Saves the user's position to preferences off the main thread; params are latitude, then
	 * longitude.
	 */
	private class UpdateUserLocationTask extends AsyncTask<Double, Void, Void> {

		@Override
		protected Void doInBackground(Double... params) {
			SelviFenPreferences.setLocation(mContext, params[0], params[1]);
			return null;
		}

	}

	/**
	 * Copies the app database file byte for byte to cm_up_to_date3.db in external storage, but
	 * only when that storage is writable and the database exists; errors go to ErrorReporter.
	 */
	private void copyDatabaseOnSDCard() {
		try {
            /*
             * Get the SD card directory being used
             */
			File sd = Environment.getExternalStorageDirectory();

            /*
             * Get the "/data" directory
             */
			File data = Environment.getDataDirectory();

			if (sd.canWrite()) {

                /*
                 * Get the name of the "public DB" file being used
                 */
				String currentDBPath = getDatabasePath(DataSQLManager.DATABASE_NAME).toString();
				String backupDBPath = "cm_up_to_date3.db";

                /*
                 * Define the local database (i.e. the database within the package
                 */
				File currentDB = new File(currentDBPath);

                /*
                 * Define external file
                 */
				File backupDB = new File(sd, backupDBPath);
				if (currentDB.exists()) {

					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					// transferFrom copies src.size() bytes into the destination starting at
					// position 0.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();

					Log.e(TAG, "INsert db copy complete");
				}
			}
		} catch (Exception e) {
			ErrorReporter.GetInstance().report(e, TAG);
			e.printStackTrace();
		}

	}

	/**
	 * After the default back handling, the app is marked as in the background, as onStop also
	 * does.
	 */
	@Override
	public void onBackPressed() {
		 super.onBackPressed();
		 AppWatcher.GetInstance().setInBackGround(true);
		 Log.e(TAG, AppWatcher.GetInstance().toString());
	}
	
}

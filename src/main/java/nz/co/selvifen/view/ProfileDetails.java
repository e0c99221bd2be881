/*
 * Shows the detail screen for one point of interest, whose id arrives in the launching intent's
 * POI_ID extra. onCreate loads the POI and its categories through DataManager and picks a layout
 * with or without a picture. It colours the text from the colours object of the settings JSON,
 * then fills the address, website, comment, contact, fees and hours sections, hiding most of them
 * when their value is too short. Tapping the directions, website or contact titles logs an
 * analytics event with language, POI id and user id, then starts an activity for a geo, http or
 * tel URI. onActivityResult reacts to three fixed request codes, and tabBarVisible combines deal
 * and permission checks for this POI.
 */
package nz.co.selvifen.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import nz.co.selvifen.SelviFenApplication;
import nz.co.selvifen.SelviFenMapActivity;
import nz.co.selvifen.GeoZoneTracker;
import nz.co.selvifen.act.notcorrect.NotCorrect_1;
import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.deal.Deal;
import nz.co.selvifen.deal.DealManager;
import nz.co.selvifen.poi.Categories;
import nz.co.selvifen.poi.POI;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.util.AlertDialogFactory;
import nz.co.selvifen.util.BitMapLoader;
import nz.co.selvifen.util.FontFactory;
import nz.co.selvifen.util.SettingsManager;
import nz.co.selvifen.util.SettingsParser;
import nz.co.selvifen.util.Translator;
import nz.co.wicked.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one POI; poi is set once in onCreate and read later by click listeners,
 * onActivityResult and tabBarVisible, so those rely on onCreate having run first.
 */
public class ProfileDetails extends Activity 
{
	
	/**
	 * View references that onCreate looks up after setContentView; they are null until then.
	 */
	TextView textViewAddress, textViewWebsite, textViewHours, textViewTitle, textViewContact, textViewFees, textViewPoiComment, textViewSubtitle;
	TextView textViewTitleAddress, textViewTitleWebsite, textViewTitleHours, textViewTitleContact, textViewTitleFees, textViewPoiCommentTitle;
	/**
	 * Row containers for the address, contact and website titles; the contact and website rows are
	 * hidden along with their values when the value is too short.
	 */
	LinearLayout linearLayoutTitleAddress, linearLayoutTitleContact, linearLayoutTitleWebsite;
	private POI poi;
	/**
	 * Created when the activity is constructed, so runnables posted to it run on that thread's
	 * looper after the current event handling returns.
	 */
	final private Handler mHandler = new Handler();
	/**
	 * Analytics parameters, replaced by a new map on each tapped link before being passed to
	 * FlurryAgent.logEvent.
	 */
	private Map<String, String> parameters;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Bundle.getLong yields 0 when the POI_ID key is absent, and the value is boxed to Long
		// for the lookups below.
		Long poiId =  extras.getLong("POI_ID");
		// grab poi details.
		DataManager.GetInstance().getYHADetailsPOI(this, poiId);
		// The category found for the id is passed on to getPOIInformation, which loads the POI.
		Long cat = DataManager.GetInstance().getCat(poiId);
		poi = DataManager.GetInstance().getPOIInformation(this, poiId, cat);
		// An empty image name selects the layout without a picture frame; setContentView must run
		// before any findViewById call below.
		boolean poiHasImage = poi.getImage().length() > 0 ? true:false;
		
		if (poiHasImage) 
		{
			setContentView(R.layout.profile_details);
			ImageView imageView = (ImageView) findViewById(R.id.imageViewMapType);
			// BitMapLoader takes the asset image name, the target ImageView, the resources and the
			// picture frame layout.
			new BitMapLoader().getBitmapFromAssets(poi.getImage(), imageView, this.getResources(), (RelativeLayout) findViewById(R.id.relative_layout_picture_frame));
		}
		else
		{
			setContentView(R.layout.profile_details_no_image);
		}
		
		Log.i("", "POI LOCATION ("+poi.getLatitude()+","+poi.getLongitude()+")");
		//get settings json
		// Defaults for settings that lack a colour.
		String textColour="#000000", highlight="#000000", facilityColor="#000000";
		JSONObject settings = SettingsManager.GetInstance(this).getSettings();
		
		// Reads stop at the first missing key: if HIGHLIGHT is absent, textColour keeps the value
		// from the settings, but highlight and facilityColor stay black.
		try {
			JSONObject colors = settings.getJSONObject("colours");
			textColour = colors.getString("BODYTEXT");
			highlight = colors.getString("HIGHLIGHT");
			// BUTTONBG is read only as a required key: if it is missing, the exception skips the
			// FACILITY read below, and facilityColor keeps its default.
			colors.getString("BUTTONBG");
			facilityColor = colors.getString("FACILITY");
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(),"MENU JSON object failed");
			e.printStackTrace();
		}
		
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
		// settings values must be colour strings such as #RRGGBB.
		int textColor = Color.parseColor(textColour);
		int highlightColor = Color.parseColor(highlight);
		
		/* CATEGORIES */
		Categories categories = DataManager.GetInstance().getPOICategories(this, poiId);
		if(categories != null && categories.size() != 0)
		{
			LinearLayout ll = (LinearLayout) findViewById(R.id.linearlayoutCategories);
			// prev starts as a placeholder; a category is added only when its display name
			// differs, ignoring case, from the last one added, so only adjacent duplicates
			// collapse, e.g. A, a, B, A shows A, B, A.
			String prev = "prev";
			// index counts the rows actually added, so the facility colour lands on the first
			// displayed category rather than the first in the list.
			int index = 1;
			for (HashMap<String, Object> category : categories) 
			{
				String current = (String)category.get("display");
				if(!prev.equalsIgnoreCase(current))
				{
					TextView tv = new TextView(this);
					// Two leading spaces indent the translated category name inside the categories
					// layout.
					tv.setText("  " +Translator.GetInstance(this).getResource((String)category.get("display")));
					tv.setTextColor(textColor);
					// the first category is shown in the facility colour
					if(index == 1)
					{
						tv.setTextColor(Color.parseColor(facilityColor));
					}
					ll.addView(tv);
					prev = (String)category.get("display");
					++index;
				}
			}
		}
		
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		TextView details = (TextView) findViewById(R.id.textViewDetails);
		Button buttonAvailability = (Button) findViewById(R.id.buttonAvailability);
		// The booking link has the form availability path, then
		// /redirect?ua=agent&poi_id=42&type=booking, and it is opened in whatever app handles
		// ACTION_VIEW for it.
		buttonAvailability.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				String userAgent = SettingsManager.GetInstance(SelviFenApplication.getAppContext()).getUserAgent();
				
				StringBuilder sb = new StringBuilder();
				sb.append(SettingsParser.getAvailabilityPath());    
				sb.append("/redirect?");
				
				sb.append("ua="); 
				sb.append(userAgent);
				
				sb.append("&poi_id="); 
				sb.append(poi.getID());
				
				sb.append("&type=booking"); 
				Uri uri = Uri.parse(sb.toString());
				
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(browserIntent);
			}
		});
		// The listener is attached either way; visibility alone decides whether the button can be
		// tapped.
		if(poi.isHasBookingLink()){
			buttonAvailability.setVisibility(View.VISIBLE);
		}else{
			buttonAvailability.setVisibility(View.GONE);
		}
		TextView textViewPoiId = (TextView) findViewById(R.id.textViewpoiID);
		textViewTitle.setTypeface(FontFactory.GetInstance().boldItalic());
		textViewTitle.setTextColor(highlightColor);
		details.setTextColor(textColor);
		textViewPoiId.setTextColor(textColor);
		textViewTitle.setText(poi.getName());
		details.setText(poi.getDetails());
		Translator translator = Translator.GetInstance(this);
		textViewPoiId.setText(String.valueOf(poiId)); 
		
		//back button
		ImageView backButton = (ImageView) findViewById(R.id.imageViewBack);
		// Back finishes this screen and starts a new map activity with a left-push animation.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
				Intent i = new Intent(ProfileDetails.this, SelviFenMapActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.player_push_left_in,R.anim.player_push_right_out);
			}
		});
		
		linearLayoutTitleAddress = (LinearLayout) findViewById(R.id.linearlayoutTitleAddress);
		linearLayoutTitleContact = (LinearLayout) findViewById(R.id.linearlayoutTitleContact);
		linearLayoutTitleWebsite = (LinearLayout) findViewById(R.id.linearlayoutTitleWebsite);
		
		textViewTitleAddress = (TextView) findViewById(R.id.textViewTitleAddress);
		textViewAddress = (TextView) findViewById(R.id.textViewAddress);
		textViewTitleWebsite = (TextView) findViewById(R.id.textViewTitleWebsite);
		textViewWebsite = (TextView) findViewById(R.id.textViewWebsite);
		textViewTitleContact = (TextView) findViewById(R.id.textViewTitleContact);
		textViewContact = (TextView) findViewById(R.id.textViewContact);
		
		textViewTitleHours = (TextView) findViewById(R.id.textViewTitleHours);
		textViewHours = (TextView) findViewById(R.id.textViewHours);
		textViewTitleFees = (TextView) findViewById(R.id.textViewTitleFees);
		textViewFees = (TextView) findViewById(R.id.textViewFees);
		textViewPoiCommentTitle = (TextView) findViewById(R.id.textViewTitlePoiComment);
		textViewPoiComment = (TextView) findViewById(R.id.textViewPoiComment);
		
		// Contact, address and website titles are white, while the hours, fees and comment titles
		// use the highlight colour.
		textViewTitleContact.setTextColor(Color.WHITE);
		textViewTitleAddress.setTextColor(Color.WHITE);
		textViewTitleWebsite.setTextColor(Color.WHITE);
		textViewTitleHours.setTextColor(highlightColor);
		textViewTitleFees.setTextColor(highlightColor);
		textViewPoiCommentTitle.setTextColor(highlightColor);
		
		textViewTitleWebsite.setText(translator.getResource("Website"));
		textViewTitleAddress.setText(translator.getResource("Address"));
		textViewTitleContact.setText(translator.getResource("Contact"));
		textViewTitleHours.setText(translator.getResource("Hours"));
		textViewTitleFees.setText(translator.getResource("Price"));
		textViewTitleWebsite.setLinkTextColor(textColor);
		textViewPoiComment = (TextView) findViewById(R.id.textViewPoiComment);

		
		textViewAddress.setTextColor(textColor);
		textViewWebsite.setTextColor(textColor);
		textViewContact.setTextColor(textColor);
		textViewHours.setTextColor(textColor);
		textViewFees.setTextColor(textColor);
		textViewPoiComment.setTextColor(textColor);
		textViewWebsite.setLinkTextColor(textColor);
		
		textViewTitle.setText(poi.getName());

		// ADDRESS
		textViewTitleAddress.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// flurry
				parameters = new HashMap<String, String>();
				parameters.put("Lang", Translator.GetInstance(ProfileDetails.this).getLanguage());
				parameters.put("Poi_id", ""+String.valueOf(poiId));
				parameters.put("User_id", SelviFenPreferences.getUserID(ProfileDetails.this));
				FlurryAgent.logEvent("Profile_Directions", parameters);
				GeoZoneTracker.trackEvent("Profile_Directions", null, poiId);
				
				StringBuilder uri = new StringBuilder();
				// Builds, for example, geo:-41.29,174.78?z=10&q=-41.29,174.78(Name): the map
				// centres at zoom level 10 with a pin labelled with the POI name, which is URI-encoded.
				uri.append("geo:");
				uri.append(poi.getLatitude());
				uri.append(",");
				uri.append(poi.getLongitude());
				uri.append("?z=10");
				uri.append("&q=");
				uri.append(poi.getLatitude());
				uri.append(",");
				uri.append(poi.getLongitude());
				uri.append("(");
				uri.append(Uri.encode(poi.getName()));
				uri.append(")");

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri.toString()));
				// The intent is addressed to one maps component by package and class name, so the
				// system does not pick a handler.
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				startActivity(intent);
			}
		});
		
		textViewTitleAddress.setText(translator.getResource("Directions"));
		// Null addresses, addresses of two characters or fewer, and addresses starting with a
		// minus sign are blanked while the title row stays visible, e.g. "NZ" or "-" shows an
		// empty address.
		if(poi.getAddress() == null || poi.getAddress().length() <=2 || poi.getAddress().startsWith("-") )
		{
			textViewAddress.setText("");
		}
		else
		{
			textViewTitleAddress.setTypeface(FontFactory.GetInstance().bold());
			textViewAddress.setTypeface(FontFactory.GetInstance().medium());
			textViewAddress.setText(poi.getAddress());
		}
		
		
		// WEBSITE
		if(poi.getWebsite() == null || poi.getWebsite().length() <=2 )
		{
			textViewWebsite.setVisibility(View.GONE);
			textViewTitleWebsite.setVisibility(View.GONE);
			linearLayoutTitleWebsite.setVisibility(View.GONE);
		}
		else
		{
			textViewTitleWebsite.setTypeface(FontFactory.GetInstance().bold());
			textViewWebsite.setTypeface(FontFactory.GetInstance().medium());
			textViewWebsite.setText(poi.getWebsite());
			textViewTitleWebsite.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
										
					// flurry
					parameters = new HashMap<String, String>();
					parameters.put("Lang", Translator.GetInstance(ProfileDetails.this).getLanguage());
					parameters.put("Poi_id", ""+String.valueOf(poiId));
					parameters.put("User_id", SelviFenPreferences.getUserID(ProfileDetails.this));
					FlurryAgent.logEvent("Profile_Weblink", parameters);
					GeoZoneTracker.trackEvent("Profile_Weblink", null, poiId);
					
					String url;
					if (poi.getWebsite().startsWith("http://") || poi.getWebsite().startsWith("https://"))
					{
						url = poi.getWebsite();
					}
					else
					{
						
						url = "http://" + poi.getWebsite();
					}
					
					
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url.toString()));
					startActivity(intent);
				}
			});
			
			
		}

		
		// COMMENT
		if(poi.getComment() == null || poi.getComment().length() <2 )
		{
			textViewPoiCommentTitle.setVisibility(View.GONE);
			textViewPoiComment.setVisibility(View.GONE);
		}
		else
		{
			textViewPoiCommentTitle.setTypeface(FontFactory.GetInstance().bold());
			textViewPoiComment.setTypeface(FontFactory.GetInstance().medium());
			textViewPoiComment.setText(poi.getComment());
		}
		
		// CONTACT
		if(poi.getContact() == null || poi.getContact().length() <2 )
		{
			textViewContact.setVisibility(View.GONE);
			linearLayoutTitleContact.setVisibility(View.GONE);
			findViewById(R.id.textViewTitleContact).setVisibility(View.GONE);
		}
		else
		{
			textViewTitleContact.setTypeface(FontFactory.GetInstance().bold());
			textViewContact.setTypeface(FontFactory.GetInstance().medium());
			textViewContact.setText(poi.getContact());
			textViewTitleContact.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					// flurry
					parameters = new HashMap<String, String>();
					parameters.put("Lang", Translator.GetInstance(ProfileDetails.this).getLanguage());
					parameters.put("Poi_id", ""+String.valueOf(poiId));
					parameters.put("User_id", SelviFenPreferences.getUserID(ProfileDetails.this));
					FlurryAgent.logEvent("Profile_Call", parameters);
					GeoZoneTracker.trackEvent("Profile_Call", null, poiId);
					
					// ACTION_CALL places the call directly rather than opening the dialler, and
					// needs the CALL_PHONE permission.
					String number = "tel:" + poi.getContact();
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
					startActivity(callIntent);
				}
			});
		}
		
		// FEES	
		if(poi.getFees() == null || poi.getFees().length() <2 )
		{
			textViewTitleFees.setVisibility(View.GONE);
			textViewFees.setVisibility(View.GONE);
		}
		else
		{
			textViewTitleFees.setTypeface(FontFactory.GetInstance().bold());
			textViewFees.setTypeface(FontFactory.GetInstance().medium());
			textViewFees.setText(poi.getFees());
		}

		// HOURS
		if(poi.getHours() == null || poi.getHours().length() < 1 )
		{
			textViewTitleHours.setVisibility(View.GONE);
			textViewHours.setVisibility(View.GONE);
		}
		else
		{
			textViewHours.setTypeface(FontFactory.GetInstance().bold());
			textViewHours.setText(poi.getHours());
		}
		
		/* hide the report-a-problem button where the POI doesn't allow it */
		if(DataManager.GetInstance().hideSomethingWrongButtonForPoi(poi.getID())){
			findViewById(R.id.buttonReportProblem).setVisibility(View.GONE);
		}
		else{
			Button reportAProblem = (Button) findViewById(R.id.buttonReportProblem);
			reportAProblem.setTypeface(FontFactory.GetInstance().bold());
			reportAProblem.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The report activity is started from a runnable posted to mHandler, so it
					// runs after the click handling returns.
					mHandler.post(new Runnable(){
						public void run() {
							Intent intent = new Intent(ProfileDetails.this, NotCorrect_1.class); 
							// The extra key here is lowercase poi_id, unlike the POI_ID key read
							// in onCreate.
							intent.putExtra("poi_id", poi.getID());
							
							startActivity(intent);
							overridePendingTransition(R.anim.player_push_right_in,R.anim.player_push_left_out);
						}
					}
							);				
				}
			});
		}
		
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// categories request
		if(requestCode == 1323241 && resultCode == RESULT_OK )
		{
			// Selected category ids come back as a long array; a missing or empty array only shows
			// a toast and changes nothing.
			long[] categories = data.getLongArrayExtra("INTENT_RETURN_PARAM_CATEGORY_IDS_SELECTED");
			if(categories != null && categories.length > 0)
			{
				SelviFenPreferences.hasAddedInformation(this);
				
				
				try {
					// Any exception from the update is caught and reported with a try-later toast,
					// so a failed update leaves the screen open.
					DataManager.updatePOICategories(this.poi.getID(), categories);
					Toast.makeText(this, "Thanks for your help!" ,Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(this, "Something went wrong, please try later!" ,Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(this, "not caught!", Toast.LENGTH_LONG).show();
			}
		}
		
		// report problem request
		if(requestCode == 1323242)
		{
			// Both outcomes are only reported by toast; any other result code for this request
			// shows nothing.
			if(resultCode == RESULT_OK)
				Toast.makeText(this, "RESULT_OK REQUEST_CODE_REPORT_PROBLEM", Toast.LENGTH_LONG).show();
			
			if(resultCode == RESULT_CANCELED)
				Toast.makeText(this, "RESULT_CANCELED REQUEST_CODE_REPORT_PROBLEM", Toast.LENGTH_LONG).show();
		}
		//if comment added successfully, show a confirmation
		if(requestCode == 1323243 && resultCode == RESULT_OK)
		{
			// A successful comment result shows the confirmation dialog built by
			// AlertDialogFactory for this activity.
			AlertDialogFactory adf = new AlertDialogFactory(this);
			adf.showCommentConfirmation();
			mHandler.post(new Runnable(){
				public void run() {
				}
			}
					);
		}

	}
	/**
	 * Returns false only when no deal in DealManager matches this POI and DataManager reports that
	 * information cannot be added; otherwise it returns true.
	 */
	private boolean tabBarVisible() 
	{
		boolean hasDeal = false;
		boolean tabBarVisible = true;
		// The scan stops at the first deal whose POI id matches this POI's id.
		for (Deal deal : DealManager.GetInstance().getDeals()) 
		{
			if(deal.getPoi_id() == poi.getID())
			{
				hasDeal = true;
				break;
			}
		}
		
		boolean canAddInformation = DataManager.GetInstance().canAddInformation(this, poi.getID());
		
		if(!(hasDeal || canAddInformation))
		{
			tabBarVisible = false;
		}
		return tabBarVisible;		
	}
}

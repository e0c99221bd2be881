/*
 * Builds a JSON tracking record from an action name, where it was triggered, the device language,
 * the current time and the location stored in preferences, then saves it through UserInputDAO
 * under "event_tracking". trackEvent adds a point id to that record, and trackEventCategory adds a
 * category id with a name looked up from it. A JSONException while building prints its stack
 * trace, and nothing is saved for that event.
 */
package nz.co.selvifen;

import android.content.Context;
import android.location.Location;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.util.Time;
import nz.co.selvifen.util.Translator;
import nz.co.model.UserInputDAO;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoZoneTracker {

	public static void trackEvent(String action, String fromWhereActioned, long poiID){
		try {
			JSONObject trackingParameters = basicJsonParameter(action, fromWhereActioned);
			// poi_id is added only for positive ids, so passing 0 or a negative id leaves the key
			// out of the record.
			if (poiID > 0){
				trackingParameters.put("poi_id", poiID);
			}
			
			UserInputDAO.save(trackingParameters, "event_tracking");
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void trackEventCategory(String action, String fromWhereActioned, long categoryID, String categoryName){
		// The menu_option value comes from a DataManager lookup by categoryID, made before the
		// JSON is built.
		String menuOption= DataManager.GetInstance().getCategoryName(SelviFenApplication.getAppContext(), categoryID);
		
		try {
			JSONObject trackingParameters =  basicJsonParameter(action, fromWhereActioned);			
			trackingParameters.put("menu_option", menuOption);
			trackingParameters.put("category_id", categoryID);
			
			UserInputDAO.save(trackingParameters, "event_tracking");
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared base for both trackers; the latitude and longitude are whatever location
	 * SelviFenPreferences last stored, not a fresh fix.
	 */
	private static JSONObject basicJsonParameter(String action, String fromWhereActioned) throws JSONException{
		Context context = SelviFenApplication.getAppContext();
		
		Location location =  SelviFenPreferences.getLocation(context);
		
		//BUILD THE JSON OBJECT
		JSONObject trackingParameters =  new JSONObject();
		trackingParameters.put("language", Translator.getDeviceLanguageSuffix(context));
		// The action is lowercased, so "Open" and "open" are stored alike; a null action throws
		// NullPointerException, which the callers' JSONException handlers do not catch.
		trackingParameters.put("what", action.toLowerCase());
		// from_where is left out for a null or empty value rather than stored as blank.
		if (fromWhereActioned != null && !fromWhereActioned.isEmpty()){
			trackingParameters.put("from_where", fromWhereActioned);	
		}		
		trackingParameters.put("timestamp", Time.getCurrentTime());
		trackingParameters.put("active", 1);
		trackingParameters.put("latitude", location.getLatitude());
		trackingParameters.put("longitude", location.getLongitude());
		
		return trackingParameters;
	}
	
}

/*
 * Lets the user pan a Google map and returns the centre of the visible region as "latitude" and
 * "longitude" extras with RESULT_OK, or closes with RESULT_CANCELED. The map is obtained in
 * onResume; setUpMap turns on the zoom and my-location controls and starts the camera on
 * NEW_ZEALAND. Four seconds after onCreate a posted task moves the camera to the device's position
 * if the map and a location fix both exist by then. Button colours and labels come from
 * SettingsManager and Translator.
 */
package nz.co.selvifen;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import nz.co.selvifen.util.LogSelviFen;
import nz.co.selvifen.util.SettingsManager;
import nz.co.selvifen.util.Translator;
import nz.co.decorator.Decorator;
import nz.co.wicked.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PickLocationFragmentActivity extends FragmentActivity {
	public static final String INTENT_RETURN_PARAM_LATITUDE = "latitude";
	public static final String INTENT_RETURN_PARAM_LONGITUDE = "longitude";
	private static final Handler mHandler = new Handler();
    /**
     * Opening camera applied by setUpMap; it stays in view until the delayed task finds a location
     * fix.
     */
    public static final  CameraPosition NEW_ZEALAND = new CameraPosition.Builder().target(new LatLng(-42.0,172)).zoom(5f).bearing(0f).tilt(0).build();
	private GoogleMap mMap;
	int textColor, buttonColor;
	private String text = "#000000", button = "#808080"; // colours default when the settings lack them
	private JSONObject colors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.pick_location);
		
		Translator translator = Translator.GetInstance(this);
		SettingsManager settings = SettingsManager.GetInstance(this);
		try {
			colors = settings.getColors();
			text = colors.getString("BODYTEXT");
			button = colors.getString("BUTTONBG");

		} catch (JSONException e) {
			Log.e(this.getClass().getSimpleName(),"MENU JSON object failed");
			e.printStackTrace();
		}

		// A colour whose key is missing keeps its default because the exception skips the
		// assignment; a value that is not a valid colour string makes parseColor throw.
		textColor = Color.parseColor(text);
		buttonColor = Color.parseColor(button);
		
		Button buttonBack = (Button) findViewById(R.id.buttonCancel);	
		Decorator.GetInstance(this).applyButtonGradient(buttonBack, buttonColor);
		buttonBack.setText(translator.getResource("Cancel"));
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();
				overridePendingTransition(R.anim.player_push_left_in,
						R.anim.player_push_right_out);
			}
		});

		Button captureLocation = (Button) findViewById(R.id.buttonCaptureLocation);	
		Decorator.GetInstance(this).applyButtonGradient(captureLocation, buttonColor);
		captureLocation.setText(translator.getResource("SELECT LOCATION"));
		captureLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Logs the same centre values that are returned below.
				LogSelviFen.d("x","lat:" + (mMap.getProjection().getVisibleRegion().farLeft.latitude + mMap.getProjection().getVisibleRegion().nearRight.latitude)/2);
				LogSelviFen.d("y","lon:" + (mMap.getProjection().getVisibleRegion().farLeft.longitude + mMap.getProjection().getVisibleRegion().nearRight.longitude)/2);

				Intent returnIntent = new Intent();
				// Latitude is the plain average of the far-left and near-right corners, e.g. -41
				// and -43 give -42.
				returnIntent.putExtra(INTENT_RETURN_PARAM_LATITUDE,  (mMap.getProjection().getVisibleRegion().farLeft.latitude + mMap.getProjection().getVisibleRegion().nearRight.latitude)/2);
				// Across the 180° meridian the east edge is the smaller: 360 is added to it, and the
				// centre is brought back into [-180, 180).
				double west = mMap.getProjection().getVisibleRegion().farLeft.longitude, east = mMap.getProjection().getVisibleRegion().nearRight.longitude;
				double centre = (west + east + (east < west ? 360 : 0)) / 2;
				returnIntent.putExtra(INTENT_RETURN_PARAM_LONGITUDE, centre >= 180 ? centre - 360 : centre);
				setResult(RESULT_OK, returnIntent);
				finish();
				overridePendingTransition(R.anim.player_push_left_in,
						R.anim.player_push_right_out);
			}
		});
	
		// position to user location
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 4000 ms after onCreate; mMap is still null if the fragment gave no map, and
				// getMyLocation returns null before any fix, in which cases the camera stays where
				// it is.
				if (mMap != null) {
					Location loc = mMap.getMyLocation();		
					if (loc != null) {
	
					     CameraPosition position = new CameraPosition(new LatLng(loc.getLatitude(),loc.getLongitude()), 15, 15, 0);  //target, zoom, tilt, bearing
						 mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
					}
				}
			}
		},4 * 1000);
	}
	
	protected void close() {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume retries while mMap is null, so a map that was unavailable earlier can still
		// be set up later.
		setUpMapIfNeeded();
	}

    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // If getMap returns null, setUpMap is skipped and the next onResume tries again.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
              if (mMap != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        // The my-location layer has to be on for mMap.getMyLocation in the delayed task to return
        // a fix.
        mMap.setMyLocationEnabled(true);
       
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(NEW_ZEALAND));
    }
    
    private boolean checkReady() {
        if (mMap == null) {
            Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
    	finish();
        overridePendingTransition(R.anim.player_push_left_in,R.anim.player_push_right_out);
    }
}

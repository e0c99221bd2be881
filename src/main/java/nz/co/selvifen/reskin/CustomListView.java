/*
 * Lists the names of the custom category's POIs near a location in a simple list, and opens
 * Profile for the tapped one. DataManager supplies backtick-separated rows. The names list is
 * built from those rows in the same order, so a list position also indexes the matching row. The
 * shared result Intent is set as cancelled at creation and set again as OK when a row is tapped.
 */
package nz.co.selvifen.reskin;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.util.APP_CONSTANTS;
import nz.co.selvifen.util.SettingsManager;
import nz.co.selvifen.view.Profile;
import nz.co.wicked.R;

/**
 * The POIs of the custom category near the user ("USERLAT"/"USERLON" as text, else the stored
 * location), as a list; a row opens Profile. The result always carries "CAT" (the map reads it
 * whatever the result code).
 */
public class CustomListView extends Activity {

	/**
	 * Made once in onCreate and reused by both setResult calls, so the map always gets the same
	 * "CAT" extra.
	 */
	private Intent resultIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_list);

		resultIntent = new Intent();
		// Reads CUSTOM_ID when the activity is created, so the value present at that moment is the
		// one returned.
		resultIntent.putExtra("CAT", APP_CONSTANTS.CUSTOM_ID);
		// every way out (back, finish) returns this Intent
		setResult(RESULT_CANCELED, resultIntent);

		((TextView) findViewById(R.id.textViewCustomListTitle)).setText(SettingsManager.GetInstance(this).getCustomtitle());

		Location location;
		String userLat = getIntent().getStringExtra("USERLAT");
		String userLon = getIntent().getStringExtra("USERLON");
		// Both extras must be present; if only one is given, the stored location is used.
		// Non-numeric text makes parseDouble throw NumberFormatException.
		if (userLat != null && userLon != null) {
			location = new Location("");
			location.setLatitude(Double.parseDouble(userLat));
			location.setLongitude(Double.parseDouble(userLon));
		} else {
			location = SelviFenPreferences.getLocation(this);
		}

		// rows: longitude`latitude`name`details`website`contact`image`icon__id`_id`icon__id`cat _id
		final ArrayList<String> rows = DataManager.GetInstance().getDetails(this, APP_CONSTANTS.CUSTOM_ID, location);
		ArrayList<String> names = new ArrayList<String>();
		for (String row : rows) {
			// Field 2 of each row is the name; for example, a row "174.7`-41.2`Cafe`..." lists
			// "Cafe".
			names.add(row.split("`")[2]);
		}

		ListView listView = (ListView) findViewById(R.id.listViewCustom);
		listView.setEmptyView(findViewById(R.id.textViewCustomListEmpty));
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(CustomListView.this, Profile.class);
				// Field 8 is the POI _id. rows.get(position) matches the tapped name because names
				// was filled from rows in the same order.
				intent.putExtra("POI_ID", Long.parseLong(rows.get(position).split("`")[8]));
				intent.putExtra("CAT", APP_CONSTANTS.CUSTOM_ID);
				// Marks the result as OK before Profile opens, so whenever this activity later
				// finishes, the map receives RESULT_OK with "CAT".
				setResult(RESULT_OK, resultIntent);
				startActivity(intent);
				overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Skips super.onBackPressed and finishes directly, so the reverse slide animation can be
		// applied; the result set earlier is kept.
		finish();
		overridePendingTransition(R.anim.player_push_left_in, R.anim.player_push_right_out);
	}
}

/*
 * Gathers the three parts of a new place: a typed name, a category chosen in
 * SelectCategoryActivity and a position chosen in PickLocationFragmentActivity. Both pickers are
 * started for a result, and onActivityResult stores their answers in fields that save checks
 * before it queues the place with DataManager.addNewPOI. Nothing is queued until all three parts
 * are present. The checks run in the order name, category, location, so the user is told of one
 * missing part at a time.
 */
package nz.co.selvifen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.util.Translator;
import nz.co.wicked.R;

import org.json.JSONException;

/**
 * A user's new place: a name, a category (SelectCategoryActivity) and a position
 * (PickLocationFragmentActivity), queued with DataManager.addNewPOI. Returns RESULT_POI_ADDED once
 * queued.
 */
public class AddPOIActivity extends Activity {

	/**
	 * Set only after the place is queued; back gives RESULT_CANCELED instead.
	 */
	public static final int RESULT_POI_ADDED = 1215;
	/**
	 * The request codes tell onActivityResult which picker is answering.
	 */
	public static final int REQUEST_CODE_CATEGORY = 1232;
	public static final int REQUEST_CODE_LOCATION = 1231;

	private EditText editTextName;
	private Button buttonCategory, buttonLocation;
	private Translator translator;

	// -1: no category picked yet
	private long categoryId = -1;
	/**
	 * Extra category ids from the category result's "OTHERS" extra; null when that extra was
	 * absent.
	 */
	private int[] others;
	// null: no place picked yet
	private Double latitude, longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_poi);
		translator = Translator.GetInstance(this);

		editTextName = (EditText) findViewById(R.id.editTextPoiName);

		buttonCategory = (Button) findViewById(R.id.buttonPoiCategory);
		buttonCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddPOIActivity.this, SelectCategoryActivity.class);
				// Passes on the caller's TYPE_REQUEST, and asks for a main category when the
				// caller gave none.
				intent.putExtra(SelectCategoryActivity.TYPE_REQUEST,
						getIntent().getIntExtra(SelectCategoryActivity.TYPE_REQUEST,
								SelectCategoryActivity.TYPE_REQUEST_SELECT_MAIN_CATEGORY));
				startActivityForResult(intent, REQUEST_CODE_CATEGORY);
				overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);
			}
		});

		buttonLocation = (Button) findViewById(R.id.buttonPoiLocation);
		buttonLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddPOIActivity.this, PickLocationFragmentActivity.class);
				startActivityForResult(intent, REQUEST_CODE_LOCATION);
				overridePendingTransition(R.anim.player_push_right_in, R.anim.player_push_left_out);
			}
		});

		((Button) findViewById(R.id.buttonPoiSave)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String name = editTextName.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(this, translator.getResource("Please enter the name of the place."), Toast.LENGTH_LONG).show();
			return;
		}
		if (categoryId == -1) {
			Toast.makeText(this, translator.getResource("Please choose a category."), Toast.LENGTH_LONG).show();
			return;
		}
		// Only latitude is checked, because onActivityResult sets latitude and longitude together.
		if (latitude == null) {
			Toast.makeText(this, translator.getResource("Please choose the location."), Toast.LENGTH_LONG).show();
			return;
		}

		// The int[] is boxed into a list for addNewPOI; a null array gives an empty list, which
		// means no extra categories.
		List<Integer> othersList = new ArrayList<Integer>();
		if (others != null) {
			for (int other : others) {
				othersList.add(other);
			}
		}

		// addNewPOI uses DataManager's static db, which GetInstance opens.
		DataManager.GetInstance();
		// A JSONException while the place is built leaves the screen open with an error toast and
		// sets no result.
		try {
			DataManager.addNewPOI(name, latitude, longitude, categoryId, othersList);
		} catch (JSONException e) {
			Toast.makeText(this, translator.getResource("Something went wrong, please try later!"), Toast.LENGTH_LONG).show();
			return;
		}

		setResult(RESULT_POI_ADDED);
		finish();
		overridePendingTransition(R.anim.player_push_left_in, R.anim.player_push_right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CATEGORY && resultCode == RESULT_OK) {
			// With -1 as the fallback, a missing id puts categoryId back to "not picked", so save
			// keeps asking for a category.
			categoryId = data.getLongExtra(SelectCategoryActivity.INTENT_RETURN_PARAM_CATEGORY_ID_SELECTED, -1);
			others = data.getIntArrayExtra("OTHERS");
			buttonCategory.setText(data.getStringExtra(SelectCategoryActivity.INTENT_RETURN_PARAM_CATEGORY_SELECTED));
		}
		if (requestCode == REQUEST_CODE_LOCATION && resultCode == RESULT_OK) {
			// A later pick overwrites both coordinates, and the button shows them as "latitude,
			// longitude".
			latitude = data.getDoubleExtra(PickLocationFragmentActivity.INTENT_RETURN_PARAM_LATITUDE, 0);
			longitude = data.getDoubleExtra(PickLocationFragmentActivity.INTENT_RETURN_PARAM_LONGITUDE, 0);
			buttonLocation.setText(latitude + ", " + longitude);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.player_push_left_in, R.anim.player_push_right_out);
	}
}

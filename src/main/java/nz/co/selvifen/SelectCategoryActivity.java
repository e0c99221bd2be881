/*
 * First step of choosing a category: lists the children of category 15 and, when one is tapped,
 * opens AddPOIMoreInfoAnythingElseActivity for a result. If that screen returns RESULT_OK, this
 * one returns the tapped name and id plus the "OTHERS" int array it received; if it is cancelled,
 * this screen closes too. Colours and the Flurry key are read from SettingsManager in onCreate,
 * and a Flurry session runs from onStart to onStop. The Back button, the back arrow and the Back
 * key all close without a selection.
 */
package nz.co.selvifen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import nz.co.selvifen.adapter.AdapterCategories;
import nz.co.selvifen.util.SettingsManager;
import nz.co.selvifen.util.Translator;
import nz.co.decorator.Decorator;
import nz.co.wicked.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectCategoryActivity extends Activity {

	int textColor, buttonColor;
	private String text = "#000000", button = "#808080", flurrykey; // colours default when the settings lack them
	private JSONObject colors;
 
	public static final String TYPE_REQUEST = "type_request";
	public static final int TYPE_REQUEST_SELECT_MAIN_CATEGORY = 10;
	public static final int TYPE_REQUEST_SELECT_SEARCH_MENU = 11;
	/**
	 * Overwritten in onCreate whenever the intent has extras.
	 */
	int typeRequest = TYPE_REQUEST_SELECT_SEARCH_MENU ;

	// for retrieve data from caller
	public static final String INTENT_RETURN_PARAM_CATEGORY_SELECTED = "category";
	public static final String INTENT_RETURN_PARAM_CATEGORY_ID_SELECTED = "categoryID";
	// store selected category name
	String mainCatName ="";
	/**
	 * -1 until an item is tapped; it is only sent back after the child screen returns RESULT_OK.
	 */
	long mainCatId = -1;
	// code of navigate others
	public static final int REQUEST_CODE_ADD_CATEGORY_OTHERS = 19;
	// adapter for show list
	private AdapterCategories adapter;
	Translator translator = Translator.GetInstance(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// CALL RESOURSE
		setContentView(R.layout.add_category_new);

		// Initialize Colors
		
		SettingsManager settings = SettingsManager.GetInstance(this);
		try {
			colors = settings.getColors();
			text = colors.getString("BODYTEXT");
			button = colors.getString("BUTTONBG");
			// Read after both colours, so a missing colour key skips it and flurrykey stays null
			// when onStart passes it to FlurryAgent.
			flurrykey = settings.getFlurrykey();

		} catch (JSONException e) {
			Log.e(this.getClass().getSimpleName(),"MENU JSON object failed");
			e.printStackTrace();
		}

		// Defaults survive a missing key for the same reason as the colour fields; an invalid
		// colour string makes parseColor throw.
		textColor = Color.parseColor(text);
		buttonColor = Color.parseColor(button);

		// APPLY THEME CONFIGURATION

		TextView tvTitle = (TextView) this.findViewById(R.id.textViewTitle);
		tvTitle.setTextColor(textColor);
		tvTitle.setText(translator.getResource("What kind of location is it？"));

		// ACTION BAR
		findViewById(R.id.imageViewBack)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						quit();
					}
				});

		ListView listview = (ListView) findViewById(R.id.listViewCategories);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt returns 0 when the key is absent, so extras without TYPE_REQUEST set
			// typeRequest to 0, not to the default.
			typeRequest = extras.getInt(TYPE_REQUEST);
		}

		// 15: id of the main parent category
		this.adapter = new AdapterCategories(this,
				15, null);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String name = adapter.getItem(position).categoryName;
				long categoryId = adapter.getItem(position).categoryID;

				// Kept in fields because onActivityResult needs them once the child screen
				// returns.
				mainCatName = name;
				mainCatId = categoryId;

				Intent intent = new Intent(SelectCategoryActivity.this,
						AddPOIMoreInfoAnythingElseActivity.class);
				// start activity for result
				intent.putExtra("mainCat", categoryId);
				intent.putExtra("mainCatName", name);
				startActivityForResult(intent,
						REQUEST_CODE_ADD_CATEGORY_OTHERS);
				overridePendingTransition(R.anim.player_push_right_in,R.anim.player_push_left_out);
			}
		});

		Button buttonBack = (Button) findViewById(R.id.buttonCancel);
		buttonBack.setText(translator.getResource("Back"));
		
		Decorator.GetInstance(this).applyButtonGradient(buttonBack, buttonColor);
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller sees RESULT_CANCELED.
				finish();
				overridePendingTransition(R.anim.player_push_left_in,
						R.anim.player_push_right_out);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Uncaught exception capture is turned on before the session starts.
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.onStartSession(this, flurrykey);
	}
	
	@Override
	protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
	}
	
	// BACK KEY HANDLING
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The keyboard is hidden first, and the event still goes to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// IN CASE KEYBOARD IS OPEN
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View focused = getCurrentFocus();
			if (focused != null) {
				imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
			}

			Intent returnIntent = new Intent();

			// The Back key sets RESULT_CANCELED explicitly before finishing.
			setResult(RESULT_CANCELED, returnIntent);

			finish();
			overridePendingTransition(R.anim.player_push_left_in,R.anim.player_push_right_out);
		}

		return super.onKeyDown(keyCode, event);
	}

	// CALLING ANOTER ATY
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check which request we're responding to
		if (requestCode == REQUEST_CODE_ADD_CATEGORY_OTHERS) {
			// make sure the request was successful
			if (resultCode == RESULT_OK) {

				Intent returnIntent = new Intent();
				returnIntent.putExtra(INTENT_RETURN_PARAM_CATEGORY_SELECTED, mainCatName);
				returnIntent.putExtra(INTENT_RETURN_PARAM_CATEGORY_ID_SELECTED, mainCatId);
				// The child's "OTHERS" int array is forwarded unchanged under the same key.
				returnIntent.putExtra("OTHERS", data.getIntArrayExtra("OTHERS"));

				setResult(RESULT_OK, returnIntent);

				finish();
				overridePendingTransition(R.anim.player_push_left_in,R.anim.player_push_right_out);
			}
			// A cancelled child also closes this screen without a result, so the caller sees
			// RESULT_CANCELED; any other result code leaves this screen open.
			if (resultCode == RESULT_CANCELED) {

				finish();
				overridePendingTransition(R.anim.player_push_left_in,R.anim.player_push_right_out);
			}
		}
	}

	/**
	 * Shared by the back arrow; finishes with the slide-back animation and no result.
	 */
	private void quit() {
		finish();
		overridePendingTransition(R.anim.player_push_left_in,
				R.anim.player_push_right_out);
	}

}

/*
 * Lists the user-editable minor categories for a place whose main category is "mainCat", with each
 * name passed through the translator, as a multiple-choice list. categoryIds is filled in the same
 * order as the names, so a list position maps straight to a category id when Done collects the
 * ticked rows.
 */
package nz.co.selvifen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.poi.Categories;
import nz.co.selvifen.poi.tables.Table_category;
import nz.co.selvifen.util.Translator;
import nz.co.wicked.R;

/**
 * The categories a new place may have besides its main one ("mainCat"), to tick. Done returns
 * RESULT_OK with the ticked ids as int[] "OTHERS"; back returns RESULT_CANCELED.
 */
public class AddPOIMoreInfoAnythingElseActivity extends Activity {

	private ListView listView;
	/**
	 * Runs parallel to the adapter's names: index i holds the id of row i.
	 */
	private ArrayList<Integer> categoryIds = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_poi_more_info);

		// This is -1 when the caller gave no main category, and it is cast to int for the query.
		long mainCat = getIntent().getLongExtra("mainCat", -1);
		Translator translator = Translator.GetInstance(this);

		// the query leaves the main category out
		Categories categories = DataManager.GetInstance().getUserEditableMinorCategoryList(this, (int) mainCat);
		ArrayList<String> names = new ArrayList<String>();
		for (HashMap<String, Object> category : categories) {
			// The id comes back as a Long and is narrowed to int, the element type of the returned
			// "OTHERS" array.
			categoryIds.add(((Long) category.get(Table_category.ID)).intValue());
			names.add(translator.getResource((String) category.get("display")));
		}

		listView = (ListView) findViewById(R.id.listViewOtherCategories);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));

		((Button) findViewById(R.id.buttonMoreInfoDone)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Integer> ticked = new ArrayList<Integer>();
				// Positions never ticked read as false. For example, with ids [5, 8, 9] and rows 0
				// and 2 ticked, others becomes [5, 9].
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for (int i = 0; i < categoryIds.size(); i++) {
					if (checked.get(i)) {
						ticked.add(categoryIds.get(i));
					}
				}
				int[] others = new int[ticked.size()];
				for (int i = 0; i < others.length; i++) {
					others[i] = ticked.get(i);
				}

				Intent returnIntent = new Intent();
				returnIntent.putExtra("OTHERS", others);
				setResult(RESULT_OK, returnIntent);
				finish();
				overridePendingTransition(R.anim.player_push_left_in, R.anim.player_push_right_out);
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.player_push_left_in, R.anim.player_push_right_out);
	}
}

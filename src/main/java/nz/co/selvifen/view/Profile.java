package nz.co.selvifen.view;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.poi.POI;
import nz.co.selvifen.util.Translator;
import nz.co.wicked.R;

/**
 * A POI's page ("POI_ID", "CAT"): two tabs, ProfileDetails and ProfileComments, each given
 * POI_ID, CAT and the POI's name as POI_TITLE.
 */
@SuppressWarnings("deprecation")
public class Profile extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		long poiId = getIntent().getLongExtra("POI_ID", 0);
		long cat = getIntent().getLongExtra("CAT", 0);

		// null when the POI is not (or no longer) in the database
		POI poi = DataManager.GetInstance().getPOIInformation(this, poiId, cat);
		String title = poi != null ? poi.getName() : "";

		Translator translator = Translator.GetInstance(this);
		TabHost tabHost = getTabHost();

		Intent details = new Intent(this, ProfileDetails.class);
		details.putExtra("POI_ID", poiId);
		details.putExtra("CAT", cat);
		details.putExtra("POI_TITLE", title);
		tabHost.addTab(tabHost.newTabSpec("details").setIndicator(translator.getResource("Details")).setContent(details));

		Intent comments = new Intent(this, ProfileComments.class);
		comments.putExtra("POI_ID", poiId);
		comments.putExtra("CAT", cat);
		comments.putExtra("POI_TITLE", title);
		tabHost.addTab(tabHost.newTabSpec("comments").setIndicator(translator.getResource("Comments")).setContent(comments));
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.player_push_left_in, R.anim.player_push_right_out);
	}
}

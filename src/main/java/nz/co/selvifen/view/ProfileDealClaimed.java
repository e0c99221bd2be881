/*
 * Shows the claimed-deal page from its layout, with a back arrow that finishes the activity and
 * plays a slide-back animation. Colours are read from the settings JSON in the same way as the
 * comments page.
 */
package nz.co.selvifen.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import nz.co.selvifen.util.FontFactory;
import nz.co.selvifen.util.SettingsManager;
import nz.co.wicked.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDealClaimed extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_claim_deal);

		// Defaults for settings that lack a colour.
		String textColour = "#000000", highlight = "#000000";

		Typeface tf = FontFactory.GetInstance().boldItalic();

		JSONObject settings = SettingsManager.GetInstance(this).getSettings();

		// Missing "colours" leaves both values black; a missing HIGHLIGHT keeps the BODYTEXT value
		// read before it.
		try {
			JSONObject colors = settings.getJSONObject("colours");
			textColour = colors.getString("BODYTEXT");
			highlight = colors.getString("HIGHLIGHT");
		} catch (JSONException e) {
			Log.e(this.getClass().getSimpleName(), "MENU JSON object failed");
			e.printStackTrace();
		}
		int textColor = Color.parseColor(textColour);
		int highlightColor = Color.parseColor(highlight);

		ImageView backButton = (ImageView) this.findViewById(R.id.imageViewBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// go back
				finish();

				// Called right after finish so that these animations are the ones played when the
				// page closes.
				ProfileDealClaimed.this.overridePendingTransition(R.anim.player_push_left_in, R.anim.player_push_right_out);
			}
		});
	}
}

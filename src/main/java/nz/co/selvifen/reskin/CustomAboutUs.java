package nz.co.selvifen.reskin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nz.co.selvifen.util.SettingsManager;
import nz.co.wicked.R;

import org.json.JSONException;

/**
 * The settings' about page (pages.about), shown like OurStoryActivity shows the story.
 */
public class CustomAboutUs extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// stays empty (a blank page) when the settings lack pages.about
		String teks = "";
		try {
			teks = SettingsManager.GetInstance(this).getSettings().getJSONObject("pages").getString("about");
		} catch (JSONException e) {
			Log.e(this.getClass().getSimpleName(), "about page missing from the settings");
			e.printStackTrace();
		}

		WebView aboutus = (WebView) View.inflate(this, R.layout.yha_about_us, null);
		aboutus.getSettings().setJavaScriptEnabled(true);
		aboutus.getSettings().setAllowFileAccess(true);
		aboutus.setWebChromeClient(new WebChromeClient());
		// relative images, styles and links load from the bundled assets
		aboutus.loadDataWithBaseURL("file:///android_asset/", teks, "text/html", "utf-8", "");

		// links open in this WebView
		aboutus.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});

		setContentView(aboutus);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.player_push_left_in, R.anim.player_push_right_out);
	}
}

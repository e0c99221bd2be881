/*
 * Shows one HTML page from the "pages" object of app_settings.json in a full-screen WebView, with
 * JavaScript and file access turned on. getPage supplies the key, so a subclass can override it to
 * show a different entry with the same screen. Links tapped in the page open in the same WebView,
 * and Back closes the screen with a slide animation.
 */
package nz.co.selvifen;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nz.co.selvifen.util.JSONFormatter;
import nz.co.wicked.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OurStoryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// pageHtml stays empty if the "pages"/"story" lookup throws, so the page shows blank instead
		// of the screen failing.
		String pageHtml = "";
		JSONObject data = new JSONFormatter().JSONObjectify(
				"app_settings.json", this);
		try {
			pageHtml = data.getJSONObject("pages").getString(getPage());
		} catch (JSONException e) {
			Log.e(this.getClass().getSimpleName(), "MENU JSON object failed");
			e.printStackTrace();
		}

		WebView aboutus = (WebView) View.inflate(getApplicationContext(),
				R.layout.yha_about_us, null);
		aboutus.getSettings().setJavaScriptEnabled(true);
		aboutus.getSettings().setAllowFileAccess(true);
		aboutus.setWebChromeClient(new WebChromeClient());
		// The asset base URL lets relative image, style and link paths inside the stored HTML
		// resolve to files under the app's assets folder.
		aboutus.loadDataWithBaseURL("file:///android_asset/", pageHtml, "text/html",
				"utf-8", "");

		aboutus.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});

		setContentView(aboutus);
	}

	/**
	 * The entry of the settings' "pages" that this screen shows.
	 */
	protected String getPage() {
		return "story";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only inflates the menu resource; no onOptionsItemSelected appears in this class.
		getMenuInflater().inflate(R.menu.yhaabout_us, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		overridePendingTransition(R.anim.player_push_left_in,
				R.anim.player_push_right_out);
	}
}

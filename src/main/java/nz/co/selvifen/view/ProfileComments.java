/*
 * Shows the comments stored for one point of interest, whose id and title arrive as intent extras,
 * and lets permitted users open the add-comment screen. onCreate reads colours from the settings
 * JSON. It then asks DataManager whether this user may comment, whether the POI has comments and
 * what this user wrote before. It fills commentHolder through appendComment, putting the user's
 * own comment first. onActivityResult reacts to returning screens by request code, including the
 * add-comment screen started here, and each visit is logged to Flurry and GeoZoneTracker.
 */
package nz.co.selvifen.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import nz.co.selvifen.AddCommentActivity;
import nz.co.selvifen.SelviFenApplication;
import nz.co.selvifen.SelviFenMapActivity;
import nz.co.selvifen.GeoZoneTracker;
import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.util.AlertDialogFactory;
import nz.co.selvifen.util.FontFactory;
import nz.co.selvifen.util.SettingsManager;
import nz.co.selvifen.util.Translator;
import nz.co.wicked.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to construct page that displays comments for a POI
 * 
 */
public class ProfileComments extends Activity {
	/**
	 * Created on the thread that builds the activity, so runnables posted to it in
	 * onActivityResult run on the UI thread.
	 */
	private final Handler mHandler = new Handler();
	private boolean canAddInformation = false;
	private boolean hasComments = false;
	/**
	 * Looked up only when the POI has comments; appendComment adds to it, so it must be set before
	 * any append.
	 */
	LinearLayout commentHolder;

	LayoutInflater inflater;
	Long poiId;
	/**
	 * Shared with appendComment, which colours comment and reply text with it; set in onCreate
	 * before any comment is appended.
	 */
	int textColor;

	/**
	 * Same layout as the rows from getPOIComments: index 0 is the text, 1 the reply, 2 the header
	 * suffix, 3 the rating.
	 */
	String[] previousComment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.profile_comments);

		Bundle extras = getIntent().getExtras();
		// Bundle.getLong yields 0 when the key is absent.
		poiId = extras.getLong("POI_ID");
		Translator translator = Translator.GetInstance(this);

		String titletext = extras.getString("POI_TITLE");
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Log.i("", "Extractor profile page startd   " + poiId);
		// Defaults for settings that lack a colour.
		String textColour = "#000000";
		String highlight = "#000000";

		JSONObject settings = SettingsManager.GetInstance(this).getSettings();

		// If "colours" is missing, both colours stay black; if only HIGHLIGHT is missing, the
		// BODYTEXT value is kept and the highlight stays black.
		try {
			JSONObject colors = settings.getJSONObject("colours");
			textColour = colors.getString("BODYTEXT");
			highlight = colors.getString("HIGHLIGHT");
		} catch (JSONException e) {
			Log.e(this.getClass().getSimpleName(), "MENU JSON object failed");
			e.printStackTrace();
		}
		// Color.parseColor throws IllegalArgumentException for an unparseable string, and that is
		// not caught here.
		textColor = Color.parseColor(textColour);
		int highlightColor = Color.parseColor(highlight);

		TextView title = (TextView) this.findViewById(R.id.textView1);
		title.setText(translator.getResource("Comments:"));
		title.setTypeface(FontFactory.GetInstance().boldItalic());
		title.setTextColor(highlightColor);

		TextView poiName = (TextView) this.findViewById(R.id.textView2);
		poiName.setText(titletext);
		poiName.setTypeface(FontFactory.GetInstance().boldItalic());
		poiName.setTextColor(highlightColor);

		// Decides below whether the add button gets a click listener or is hidden.
		canAddInformation = DataManager.GetInstance().canAddInformation(this, poiId);
		Log.i("", "Extractor profile page canAddInformation   " + canAddInformation);
		hasComments = DataManager.GetInstance().poiHasComments(poiId);
		Log.i("", "Extractor profile page hasComments   " + hasComments);

		// get the previous comment by this user, default comment will be blank
		previousComment = DataManager.GetInstance().userHasCommentedOnPOI(poiId,
				Long.parseLong(SelviFenPreferences.getUserID(this)), this);

		float textCommentSize = getResources().getDimension(R.dimen.generic_text_size);
		Log.i("", "COMMENT text size =  " + textCommentSize);

		TextView defaultText = (TextView) this.findViewById(R.id.textViewDefaultText);
		defaultText
				.setText(translator.getResource("Unfortunately we don't have any comments about this place yet."
						+ "If you have something to say, it would be awesome if you could add a comment.Thanks in advance! "));
		defaultText.setTextColor(textColor);

		Button addComment = (Button) this.findViewById(R.id.addComentButton);
		addComment.setTypeface(FontFactory.GetInstance().bold());
		addComment.setText(translator.getResource("Add a comment"));

		// The default message is hidden only when comments exist.
		if (hasComments == true) {
			defaultText.setVisibility(View.GONE);
			commentHolder = (LinearLayout) this.findViewById(R.id.commentHolder);

			// first load latest User comment if it exists
			if (previousComment[0].length() > 0) {
				// Comments appear in call order, so the user's own comment is shown above everyone
				// else's.
				appendComment(previousComment);
				// change add comment button text to "Replace your comment"
				addComment.setText(translator.getResource("Replace your comment"));
			}

			// now display all comments by other users
			String[][] comments = DataManager.GetInstance().getPOIComments(poiId, this);
			if (comments != null) {
				for (String[] comment : comments) {
					Log.i("", "Extractor comment page id =  " + poiId + " comment " + comment[0] + "  date " + comment[2]);

					// Matching is by text, ignoring case, so any other user's comment with the
					// same text as the user's is skipped too.
					if (comment[0].equalsIgnoreCase(previousComment[0]) == false) {
						appendComment(comment);
					}
				}
			}
		}

		// Request code 1323243 is matched in onActivityResult to show the comment confirmation.
		if (canAddInformation) {
			addComment.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(ProfileComments.this, AddCommentActivity.class);
					intent.putExtra("poi_id", poiId);

					startActivityForResult(intent, 1323243);
					ProfileComments.this.overridePendingTransition(R.anim.player_push_right_in,
							R.anim.player_push_left_out);
				}
			});
		} else {
			addComment.setVisibility(View.GONE);
			// Replaces the translated default text with an untranslated message; it is only
			// visible when there are no comments, since defaultText is otherwise gone.
			defaultText.setText("Sorry, commenting isn't available for this location. ");
		}

		ImageView backButton = (ImageView) this.findViewById(R.id.imageViewBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// go back
				finish();

				// Instead of returning to a previous screen, this finishes the page and opens the
				// map as a new activity.
				Intent i = new Intent(ProfileComments.this, SelviFenMapActivity.class);
				startActivity(i);

				ProfileComments.this.overridePendingTransition(R.anim.player_push_left_in, R.anim.player_push_right_out);
			}
		});

		// ///////////////////////////////////////////////
		// Flurry
		HashMap<String, String> parameters = new HashMap<String, String>();
		// The language is read through the application context rather than this activity.
		parameters.put("Lang", Translator.GetInstance(SelviFenApplication.getAppContext()).getLanguage());
		parameters.put("Poi_id", poiId + "");
		parameters.put("User_id", SelviFenPreferences.getUserID(this));

		FlurryAgent.logEvent("Comments_shown", parameters);

		// ///////////////////////////////////////////////
		// GeoZone tracker
		GeoZoneTracker.trackEvent("Comments_shown", null, poiId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a non-empty array of selected category ids counts. The user is marked as having
		// added information before the update, and any exception from the update shows the retry
		// toast.
		if ((requestCode == 1323241) && (resultCode == Activity.RESULT_OK)) {
			long[] categoryIdsSelected = data.getLongArrayExtra("INTENT_RETURN_PARAM_CATEGORY_IDS_SELECTED");

			if ((categoryIdsSelected != null) && (categoryIdsSelected.length > 0)) {
				SelviFenPreferences.hasAddedInformation(this);

				try {
					DataManager.updatePOICategories(this.poiId, categoryIdsSelected);

					Toast.makeText(this, "Thanks for your help!", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(this, "Something went wrong, please try later!", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "not caught!", Toast.LENGTH_LONG).show();
			}
		}

		// Both OK and cancelled results only show a toast naming the outcome.
		if (requestCode == 1323242) {
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "RESULT_OK REQUEST_CODE_REPORT_PROBLEM", Toast.LENGTH_LONG).show();
			}

			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, "RESULT_CANCELED REQUEST_CODE_REPORT_PROBLEM", Toast.LENGTH_LONG).show();
			}
		}

		// An OK result from the add-comment screen started by the button shows a confirmation
		// dialog.
		if ((requestCode == 1323243) && (resultCode == Activity.RESULT_OK)) {
			AlertDialogFactory adf = new AlertDialogFactory(this);
			adf.showCommentConfirmation();

			mHandler.post(new Runnable() {
				public void run() {
				}
			});
		}
	}

	/**
	 * appends the new comment to comment view
	 * 
	 * @param comment
	 */
	private void appendComment(String[] comment) {
		// Inflated with no parent; it joins the page only when added to commentHolder at the end.
		LinearLayout commentView = (LinearLayout) inflater.inflate(R.layout.linear_layout_comment, null);
		TextView commentTextViewHeader = (TextView) commentView.findViewById(R.id.textViewCommentHeader);

		// The comment's index 2 is appended after the layout's own header text with a space; when
		// null, the header keeps the layout text.
		if (comment[2] != null) {
			commentTextViewHeader.setText((commentTextViewHeader.getText().toString()) + " " + comment[2]);
		} else {
			commentTextViewHeader.setText((commentTextViewHeader.getText().toString()));
		}

		TextView commentTextView = (TextView) commentView.findViewById(R.id.textViewComment);
		commentTextView.setText(comment[0]);
		commentTextView.setTextColor(textColor);
		commentTextView.setPadding(10, 10, 10, 10);
		commentTextView.setBackgroundResource(R.drawable.comment_background);

		ImageView ratingImage = (ImageView) commentView.findViewById(R.id.ratingImage);
		// Index 3 must be non-null. It is "1" for positive, "0" for neutral and "-1" for negative,
		// an empty value hides the image, and any other value keeps the layout's image.
		if (comment[3].isEmpty()) {
			ratingImage.setVisibility(View.GONE);
		} else if (comment[3].equalsIgnoreCase("1")) {
			ratingImage.setImageResource(R.drawable.postitive);
		} else if (comment[3].equalsIgnoreCase("0")) {
			ratingImage.setImageResource(R.drawable.neutral);
		} else if (comment[3].equalsIgnoreCase("-1")) {
			ratingImage.setImageResource(R.drawable.negative);
		}

		// With an empty reply, only the reply header is hidden and the reply text view keeps its
		// layout state.
		if (comment[1].length() > 0) {
			TextView replyTextView = (TextView) commentView.findViewById(R.id.textViewReply);
			replyTextView.setText(comment[1]);
			replyTextView.setTextColor(textColor);
			replyTextView.setPadding(10, 10, 10, 10);
			replyTextView.setBackgroundResource(R.drawable.comment_reply_background);
		} else {
			TextView replyTextViewHeader = (TextView) commentView.findViewById(R.id.textViewReplyHeader);
			replyTextViewHeader.setVisibility(View.GONE);
		}

		commentHolder.addView(commentView);
	}

}

/*
 * Collects a comment text and a rating for one POI and hands them to DataManager.addComment, with
 * the stored user id and the current time. A blank text is refused with a toast before anything is
 * queued. A failed queue also leaves the screen open, so the user can try again. Back closes it
 * with RESULT_CANCELED.
 */
package nz.co.selvifen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.util.Time;
import nz.co.selvifen.util.Translator;
import nz.co.wicked.R;

/**
 * A comment with a rating (1 good, 0 neutral, -1 bad) on the POI "poi_id", queued with
 * DataManager.addComment. Returns RESULT_OK once queued.
 */
public class AddCommentActivity extends Activity {

	private long poiId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_comment);

		// the caller puts a boxed Long
		poiId = getIntent().getLongExtra("poi_id", 0);

		final EditText editTextComment = (EditText) findViewById(R.id.editTextComment);
		final RadioGroup radioGroupRating = (RadioGroup) findViewById(R.id.radioGroupRating);
		final Translator translator = Translator.GetInstance(this);

		((Button) findViewById(R.id.buttonPostComment)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming first means a comment of only spaces counts as empty.
				String text = editTextComment.getText().toString().trim();
				if (text.length() == 0) {
					Toast.makeText(AddCommentActivity.this, translator.getResource("Please write your comment first."), Toast.LENGTH_LONG).show();
					return;
				}
				// the rating value is the checked button's tag
				int rating = Integer.parseInt((String) findViewById(radioGroupRating.getCheckedRadioButtonId()).getTag());

				// addComment reports with a boolean whether the comment was queued. The user id is
				// kept in preferences as text and is parsed to an int here.
				boolean queued = DataManager.GetInstance().addComment(text,
						Integer.parseInt(SelviFenPreferences.getUserID(AddCommentActivity.this)), poiId,
						Time.getCurrentTime(), rating);
				if (!queued) {
					Toast.makeText(AddCommentActivity.this, translator.getResource("Something went wrong, please try later!"), Toast.LENGTH_LONG).show();
					return;
				}
				// Only this path sets RESULT_OK, so the caller can tell a queued comment from a
				// cancelled one.
				setResult(RESULT_OK);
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

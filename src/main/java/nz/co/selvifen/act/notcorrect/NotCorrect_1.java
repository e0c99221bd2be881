/*
 * Sends a problem report for one POI: the kind of problem, from the checked radio button, and the
 * user's comment go to DataManager.reportProblem. A blank comment is refused with a toast, and a
 * JSONException leaves the screen open with an error toast. On success the screen thanks the user
 * and closes.
 */
package nz.co.selvifen.act.notcorrect;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.util.Translator;
import nz.co.wicked.R;

import org.json.JSONException;

/**
 * Reports a problem with the POI "poi_id": the kind of problem and a comment, queued with
 * DataManager.reportProblem.
 */
public class NotCorrect_1 extends Activity {

	private long poiId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.not_correct);

		// The id is 0 when the caller passed none.
		poiId = getIntent().getLongExtra("poi_id", 0);

		final RadioGroup radioGroupProblem = (RadioGroup) findViewById(R.id.radioGroupProblem);
		final EditText editTextComment = (EditText) findViewById(R.id.editTextProblemComment);
		final Translator translator = Translator.GetInstance(this);

		((Button) findViewById(R.id.buttonSendProblem)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a comment of only spaces counts as missing.
				String comment = editTextComment.getText().toString().trim();
				if (comment.length() == 0) {
					Toast.makeText(NotCorrect_1.this, translator.getResource("Please tell us what is wrong."), Toast.LENGTH_LONG).show();
					return;
				}
				// the problem sent is the checked button's tag (English, whatever the language)
				String problem = (String) findViewById(radioGroupProblem.getCheckedRadioButtonId()).getTag();

				// reportProblem uses DataManager's static db, which GetInstance opens.
				DataManager.GetInstance();
				try {
					DataManager.reportProblem(poiId, comment, problem);
				} catch (JSONException e) {
					Toast.makeText(NotCorrect_1.this, translator.getResource("Something went wrong, please try later!"), Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(NotCorrect_1.this, translator.getResource("Thanks for your help!"), Toast.LENGTH_LONG).show();
				// Neither path calls setResult, so the caller gets RESULT_CANCELED after a sent
				// report just as after back.
				quit();
			}
		});
	}

	@Override
	public void onBackPressed() {
		quit();
	}

	/**
	 * A single exit for both the send path and the back path, with the same slide-out animation.
	 */
	private void quit() {
		finish();
		overridePendingTransition(R.anim.player_push_left_in, R.anim.player_push_right_out);
	}
}

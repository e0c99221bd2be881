/*
 * Builds and shows the app's alert dialogs on the Activity passed in. Most methods show their
 * dialog at once. The terms dialog is the exception: it is built and returned unshown. The caller
 * then wires the button from getAgreeButton, which is stored in a field between the two calls.
 */
package nz.co.selvifen.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import nz.co.selvifen.deal.VoucherDataBase;
import nz.co.wicked.R;

/**
 * Builds the app's dialogs. The Context must be an Activity.
 */
public class AlertDialogFactory {

	private Context context;
	/**
	 * Replaced on every showDisclaimer call, so it always refers to the most recently built terms
	 * dialog.
	 */
	private Button agreeButton;

	public AlertDialogFactory(Context context) {
		this.context = context;
	}

	/**
	 * Builds the terms dialog without showing it: the caller sets the listener of getAgreeButton()
	 * and then shows it. Only the agree button closes it.
	 */
	public Dialog showDisclaimer() {
		String appName = context.getString(R.string.app_name);
		// Converts 16 dp to pixels; a density of 1.5 gives 24 and a density of 2.0 gives 32, and
		// the cast drops any fraction.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		// The paragraphs appear in this order, one TextView each, with a bottom padding after each
		// one.
		int[] paragraphs = { R.string.disclaimer_paragraph_1, R.string.disclaimer_body,
				R.string.disclaimer_paragraph_3, R.string.privacy_body };
		for (int id : paragraphs) {
			TextView text = new TextView(context);
			// Every "APPNAME" in the text is replaced with the app_name string.
			text.setText(context.getString(id).replace("APPNAME", appName));
			text.setPadding(0, 0, 0, padding);
			layout.addView(text);
		}

		agreeButton = new Button(context);
		agreeButton.setText("Agree");
		layout.addView(agreeButton);

		// A ScrollView takes a single child, so the paragraphs and the button go inside it through
		// the LinearLayout; long text then scrolls on small screens.
		ScrollView scroll = new ScrollView(context);
		scroll.addView(layout);

		// Not cancelable and without builder buttons, so neither back nor an outside tap closes
		// it; only the caller's listener on the agree button can dismiss it.
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("Terms of use")
				.setView(scroll)
				.setCancelable(false)
				.create();
		return dialog;
	}

	/**
	 * The agree button of the last showDisclaimer() dialog.
	 */
	public Button getAgreeButton() {
		return agreeButton;
	}

	/**
	 * Shows the oldest message the server sent, once; it is deleted from the store.
	 */
	public void checkForUserMessage() {
		VoucherDataBase store = VoucherDataBase.GetInstance(context);
		String message = store.getMessage();
		if (message != null) {
			// Deletes from the store before showing, so the message is not shown again even if the
			// dialog is dismissed without being read.
			store.deleteMessages();
			showNativeDialogue(context.getString(R.string.app_name), message);
		}
	}

	public void showGpsDialog() {
		new AlertDialog.Builder(context)
				.setTitle("Location is off")
				.setMessage("Please turn on location services to see the places around you.")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system location settings screen; the AlertDialog dismisses
						// itself after the click.
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	public void showThankYou() {
		showNativeDialogue("Thank you for contributing !", "Your item will show up as soon as it is approved");
	}

	public void showNativeDialogue(String title, String msg) {
		// A null listener on the OK button still closes the dialog, because AlertDialog buttons
		// dismiss by default.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("OK", null)
				.show();
	}

	public void showCommentConfirmation() {
		showNativeDialogue("Thank you", "Thanks for your comment. It will show up once it has been sent.");
	}
}

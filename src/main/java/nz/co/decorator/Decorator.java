package nz.co.decorator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import nz.co.selvifen.util.SettingsManager;

/**
 * Button styling, and the build type from the settings ("build_type").
 */
public class Decorator {

	private static Decorator instance;

	public int currentBuildType;

	private Decorator(Context context) {
		currentBuildType = SettingsManager.GetInstance(context).getSettings().optInt("build_type");
	}

	public static synchronized Decorator GetInstance(Context context) {
		if (instance == null) {
			instance = new Decorator(context);
		}
		return instance;
	}

	/**
	 * A top-to-bottom gradient from color to a darker shade of it.
	 */
	@SuppressWarnings("deprecation")
	public void applyButtonGradient(Button button, int color) {
		int darker = Color.argb(Color.alpha(color), Color.red(color) * 7 / 10, Color.green(color) * 7 / 10,
				Color.blue(color) * 7 / 10);
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color,
				darker });
		button.setBackgroundDrawable(gradient);
	}
}

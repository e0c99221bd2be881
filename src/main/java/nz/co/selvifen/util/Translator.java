package nz.co.selvifen.util;

import android.content.Context;

import java.util.Locale;

/**
 * The keys are the English texts, and no translations are shipped, so a key is its own text. The
 * data columns exist in English only.
 */
public class Translator {

	private static Translator instance;

	/**
	 * The Context is not used: SelectCategoryActivity calls this before its onCreate.
	 */
	public static synchronized Translator GetInstance(Context context) {
		if (instance == null) {
			instance = new Translator();
		}
		return instance;
	}

	public String getResource(String key) {
		return key;
	}

	/**
	 * The device's language code, e.g. "en".
	 */
	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getDeviceLanguageSuffix(Context context) {
		return "_" + Locale.getDefault().getLanguage();
	}

	/**
	 * The suffix of the data columns (details_en, comment_text_en ...).
	 */
	public static String getLanguageSuffix(Context context) {
		return "_en";
	}
}

/*
 * Hands out sans-serif typefaces in bold, bold italic, medium and medium italic through one lazily
 * created shared instance; each method calls Typeface.create on every request and keeps no
 * typeface field of its own.
 */
package nz.co.selvifen.util;

import android.graphics.Typeface;

/**
 * The app's typefaces, taken from the system fonts.
 */
public class FontFactory {

	private static FontFactory instance;

	/**
	 * Synchronized so that two threads cannot both see null and create two instances.
	 */
	public static synchronized FontFactory GetInstance() {
		if (instance == null) {
			instance = new FontFactory();
		}
		return instance;
	}

	public Typeface bold() {
		return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	public Typeface boldItalic() {
		return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
	}

	public Typeface medium() {
		return Typeface.create("sans-serif-medium", Typeface.NORMAL);
	}

	public Typeface mediumItalic() {
		return Typeface.create("sans-serif-medium", Typeface.ITALIC);
	}
}

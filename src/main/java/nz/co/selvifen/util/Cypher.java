package nz.co.selvifen.util;

import android.content.Context;

/**
 * The data is stored as the server sends it: ciphering is off and every method hands its value
 * through.
 */
public class Cypher {

	public boolean doCycpher = false;

	public Cypher(Context context) {
	}

	public String geo_cipher(double value) {
		return String.valueOf(value);
	}

	public double geo_decipher(String value) {
		return Double.parseDouble(value);
	}

	public String cipher_it(String text, long key, boolean decipher) {
		return text;
	}
}

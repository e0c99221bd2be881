package nz.co.selvifen.util;

import nz.co.selvifen.preference.SelviFenPreferences;

/**
 * Whether the app is in the background. Going to the background records the last-active time.
 */
public class AppWatcher {

	private static AppWatcher instance;

	private boolean inBackGround = false;

	public static synchronized AppWatcher GetInstance() {
		if (instance == null) {
			instance = new AppWatcher();
		}
		return instance;
	}

	public boolean isInBackGround() {
		return inBackGround;
	}

	public void setInBackGround(boolean inBackGround) {
		this.inBackGround = inBackGround;
		if (inBackGround) {
			SelviFenPreferences.setLastActiveDateInMillisec(System.currentTimeMillis());
		}
	}

	@Override
	public String toString() {
		return "AppWatcher inBackGround=" + inBackGround;
	}
}

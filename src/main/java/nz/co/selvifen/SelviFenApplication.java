package nz.co.selvifen;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the application Context and a main-looper Handler for classes that have no Context of
 * their own. Both are set in onCreate, before any activity starts.
 */
public class SelviFenApplication extends Application {

	private static Context appContext;
	private static Handler appHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		appHandler = new Handler(Looper.getMainLooper());
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static Handler getAppHandler() {
		return appHandler;
	}
}

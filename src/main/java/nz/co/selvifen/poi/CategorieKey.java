package nz.co.selvifen.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

import nz.co.selvifen.SelviFenApplication;
import nz.co.selvifen.util.ErrorReporter;
import nz.co.selvifen.util.LogSelviFen;
import nz.co.wicked.R;

/**
 * Class to get, from a category key, different information, for example the
 * bitmaps.
 */
public class CategorieKey {

	/**
	 * TAG to make life easier
	 */
	private static final String TAG = CategorieKey.class.getName();

	/**
	 * The prefix of the bitmap
	 */
	private static final String SLIDER_PREFIX = "slider_";

	public static final String POINTER_PREFIX = "pointer_";

	/**
	 * The default image
	 */
	private static final int DEFAULT_IMAGE = R.drawable.unknown;

	/**
	 * The path of directory to the pointer assets
	 */
	public static final String POINTER_PATH = "images/pointer/";
	/**
	 * The path of directory to the slider asset
	 */
	private static final String SLIDER_PATH = "images/slider/";

	/**
	 * Get the bitmap of the pointer from the assets
	 * 
	 * @param context
	 *            the context {@link Context} uses for getting the assets
	 * @param key
	 *            the key used to get the bitmap
	 * @return the bitmap
	 */
	@Deprecated
	public static Bitmap getBitmapPointer(Context context, int key) {
		// This overload reads a file from the assets folder, using a size suffix.
		return getBitmapFrom(context, POINTER_PATH, POINTER_PREFIX, key);
	}

	public static Bitmap getBitmapPointer(Context context, String key) {
		// The String overload reads a drawable resource instead of an asset.
		return getBitmapFrom(context, POINTER_PREFIX, key);
	}

	/**
	 * Get the bitmap from the slider
	 * 
	 * @param context
	 *            the context to use for getting the asset
	 * @param key
	 *            The key to use for getting the bitmap
	 * @return the Bitmap
	 */
	public static Bitmap getBitmapSlider(Context context, int key) {

		// The key is turned into text, so 12 names the drawable "slider_12". SLIDER_PATH is not
		// used on this route.
		return getBitmapFrom(context, SLIDER_PREFIX, key + "");
	}

	private static Bitmap getBitmapFrom(Context context, String directory,
			String prefix, int key) {
		Bitmap bitmap = null;
		try {
			String path = GetPathAsset(directory, prefix, key);
			InputStream ims = context.getAssets().open(path);
			bitmap = BitmapFactory.decodeStream(ims);
			ims.close();
		} catch (Exception e) {
			// The failure is reported first, then replaced below by the default image.
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		}
		// A missing asset, or one that does not decode, falls back to the unknown drawable, so
		// callers never get null from this method.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					DEFAULT_IMAGE);

		}
		return bitmap;
	}

	/**
	 * Decode the drawable resource named prefix + key
	 */
	private static Bitmap getBitmapFrom(Context context, String prefix,
			String key) {
		LogSelviFen.d("CategorieKey", "BITMAP FROM " + prefix + key);
		// A missing drawable gives id 0, which decodes to null: the default image stands in.
		int id = context.getResources().getIdentifier(prefix + key, "drawable",
				context.getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				id);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					DEFAULT_IMAGE);
		}
		return bitmap;
	}

	private static Bitmap getBitmapFrom(Context context, String directory,
			String prefix, String key) {
		Bitmap bitmap = null;
		try {
			String path = GetPathAsset(directory, prefix, key);
			Log.i("", " PATH IMAGE " + path + " " + key);
			InputStream ims = context.getAssets().open(path);
			bitmap = BitmapFactory.decodeStream(ims);
			ims.close();
		} catch (Exception e) {
			ErrorReporter.GetInstance().report(e, TAG);
			LogSelviFen.w(TAG, "", e);
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					DEFAULT_IMAGE);
		}
		return bitmap;
	}

	public static String GetPathToAssetPointer(int key) {
		return GetPathAsset(POINTER_PATH, POINTER_PREFIX, key);
	}

	public static String GetPathToAssetSlider(int key) {
		return GetPathAsset(SLIDER_PATH, SLIDER_PREFIX, key);
	}

	private static String GetPathAsset(String directory, String prefix, int key) {
		LogSelviFen
				.i("",
						" IMAGE PATH "
								+ directory
								+ prefix
								+ key
								+ SelviFenApplication
										.getAppContext()
										.getResources()
										.getString(
												R.string.asset_size_name));

		// The path is directory, then prefix, then key, then the asset_size_name string resource.
		// For example, key 7 gives "images/pointer/pointer_7" followed by that suffix.
		return directory
				+ prefix
				+ key
				+ SelviFenApplication.getAppContext().getResources()
						.getString(R.string.asset_size_name);
	}

	private static String GetPathAsset(String directory, String prefix,
			String key) {
		LogSelviFen
				.i("",
						" IMAGE PATH  string "
								+ directory
								+ prefix
								+ key
								+ SelviFenApplication
										.getAppContext()
										.getResources()
										.getString(
												R.string.asset_size_name));

		return directory
				+ prefix
				+ key
				+ SelviFenApplication.getAppContext().getResources()
						.getString(R.string.asset_size_name);
	}

}

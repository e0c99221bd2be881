/*
 * Loads an image from the app's assets into an ImageView. If the image cannot be opened or
 * decoded, the surrounding frame is hidden instead.
 */
package nz.co.selvifen.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;

public class BitMapLoader {

	public BitMapLoader() {
	}

	/**
	 * Shows the asset image in imageView. When it cannot be read, the picture frame is hidden.
	 */
	public void getBitmapFromAssets(String assetPath, ImageView imageView, Resources resources, RelativeLayout frame) {
		Bitmap bitmap = null;
		try {
			InputStream in = resources.getAssets().open(assetPath);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				// The finally block closes the asset stream even when decoding throws.
				in.close();
			}
		} catch (Exception e) {
			Log.e("BitMapLoader", "Could not load " + assetPath, e);
		}

		// decodeStream returns null for data it cannot decode, so a corrupt asset also hides the
		// frame, as a missing one does.
		if (bitmap != null) {
			imageView.setImageDrawable(new BitmapDrawable(resources, bitmap));
		} else {
			frame.setVisibility(View.GONE);
		}
	}
}

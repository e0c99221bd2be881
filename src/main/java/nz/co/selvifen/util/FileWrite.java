package nz.co.selvifen.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files kept in the app's private files folder.
 */
public class FileWrite {

	/**
	 * Writes data to the file called name in context.getFilesDir(), replacing it.
	 */
	public FileWrite(String name, String data, Context context) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(data.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e("FileWrite", "Could not write " + name, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("FileWrite", "Could not close " + name, e);
				}
			}
		}
	}

	/**
	 * The file may not exist; reading it is what fails then.
	 */
	public static File loadFileFromStorage(Context context, String fileName) {
		return new File(context.getFilesDir(), fileName);
	}
}

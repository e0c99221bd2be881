/*
 * Runs the app once from start to screen and prints what it shows. The order matters: the server
 * is started, the user placed, the map built, the terms dialog agreed to if it is showing, and the
 * first poll awaited; after that the my-location tap loads markers. It then prints the visible
 * view tree, the markers and the menu columns, and writes PNG screenshots before and after the
 * sliding menu opens. The server is stopped in finally, even when a wait or a step throws.
 */
package nz.co.selvifen;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import nz.co.selvifen.menu.Column;
import nz.co.wicked.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * The README's start command (mvn -q test -Dtest=AppStart): the server stand-in, then the app as a
 * phone starts it, the clock past the first poll, and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer server = TestSupport.startServer();
		try {
			TestSupport.placeUser(-41.2905, 174.7780);

			final SelviFenMapActivity map = Robolectric.buildActivity(SelviFenMapActivity.class).setup().get();
			Dialog terms = ShadowDialog.getLatestDialog();
			// Only printed: the run goes on whether the dialog is showing or not.
			System.out.println("Terms dialog showing: " + (terms != null && terms.isShowing()));
			if (terms != null && terms.isShowing()) {
				System.out.println("(tapping Agree)");
				clickAgree(terms);
			}
			// Copied into a final local for use inside the anonymous Callable.
			final StandInServer s = server;
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return s.polls() > 0;
				}
			}, 30);
			final GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// The user taps "my location", which moves the map and loads the places around.
			map.findViewById(R.id.button_current_location).performClick();
			// Markers appear only once the places around the user have loaded, so the printing
			// below waits for them; 30 is the limit passed to idleUntil.
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !googleMap.getMarkers().isEmpty();
				}
			}, 30);

			System.out.println("== Screen");
			print(map.getWindow().getDecorView(), "");
			System.out.println("== Markers");
			for (Marker marker : googleMap.getMarkers()) {
				System.out.println("  " + marker.getTitle() + " at " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
			}
			System.out.println("== Menu");
			ListAdapter menu = ((ListView) map.findViewById(R.id.menu_listview)).getAdapter();
			for (int i = 0; i < menu.getCount(); i++) {
				// Each menu item is a Column; a selected one is printed with " *".
				Column column = (Column) menu.getItem(i);
				System.out.println("  " + column.categoryName + " (" + column.categoryID + ")" + (column.isSelected ? " *" : ""));
			}
			// Taken after the markers have loaded, so they appear in the picture.
			screenshot(map, "target/screen.png");
			// The user opens the sliding menu.
			map.findViewById(R.id.ImageViewMenuButton).performClick();
			// Waits until the menu reports it is showing, with a limit of 5.
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return map.isMenuShowing();
				}
			}, 5);
			screenshot(map, "target/menu.png");
		} finally {
			server.stop();
		}
	}

	private static void screenshot(SelviFenMapActivity map, String path) throws Exception {
		View root = map.getWindow().getDecorView();
		// The bitmap is sized to the decor view; a view not yet laid out has zero size, and
		// createBitmap throws on that.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(path);
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void clickAgree(Dialog terms) {
		// The Agree button is found by its text within the dialog's view tree.
		View agree = TestSupport.find(terms.getWindow().getDecorView(), "Agree");
		agree.performClick();
	}


	private static void print(View view, String indent) {
		// A view that is invisible or gone is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids in the app's own 0x7f package get a name: for example, 0x7f0a0012 >>> 24 is
		// 0x7f, while framework ids such as 0x01... are left unnamed.
		String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Leaves are always printed, but a group is printed only when it has an app id, which
		// keeps unnamed layout wrappers out.
		if (!(view instanceof ViewGroup) || name.length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + (name.length() > 0 ? " #" + name : "") + text);
		}
		// A ListView's children are not walked; the menu list is printed from its adapter instead.
		if (view instanceof ViewGroup && !(view instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}

package nz.co.selvifen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import nz.co.selvifen.Category;
import nz.co.selvifen.SelviFenApplication;
import nz.co.selvifen.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** DataManager's queries that no screen reaches yet, on the schema filled by a real poll. */
@RunWith(RobolectricTestRunner.class)
public class QueriesTest {

	@Before
	public void reset() throws Exception {
		TestSupport.resetSingletons();
	}

	@Test
	public void queriesReturnWhatTheirSqlAsksFor() throws Exception {
		Context c = SelviFenApplication.getAppContext();
		StandInServer server = TestSupport.startServer();
		try {
			TestSupport.poll();
		} finally {
			server.stop();
		}
		DataManager dm = DataManager.GetInstance();

		// FACILITY bit (16): only Toilets
		List<Category> facilities = dm.getFacilities();
		assertEquals(1, facilities.size());
		assertEquals(8, facilities.get(0)._id);
		assertEquals("Toilets", facilities.get(0).name);

		// everything (0): links to show-on-menu categories only, so Cuba Street's row via Food (icon 3)
		Location here = new Location("gps");
		here.setLatitude(-41.29);
		here.setLongitude(174.78);
		List<String> rows = dm.getSearchResults(c, 0L, "Cuba", here);
		assertEquals(1, rows.size());
		String[] row = rows.get(0).split("`");
		assertEquals(Arrays.asList("Cuba Street Espresso", "https://cubaespresso.example.nz", "04 384 1234", "3", "100"),
				Arrays.asList(row[2], row[4], row[5], row[7], row[8]));
		// a category: the POIs under Accommodation (4) and its children
		assertEquals(new TreeSet<String>(Arrays.asList("102", "110")), field(dm.getSearchResults(c, 4L, "Back", here), "`", 8));

		// one row a category link, the category's icon last
		List<String> details = dm.getYHAPoiDetails(c, 100L);
		assertEquals(new TreeSet<String>(Arrays.asList("3", "6")), field(details, "~", 7));
		assertTrue(details.get(0).contains("~Cuba Street Espresso~Small roastery cafe"));

		// one entry a POI linked to Food (100, 101, 108)
		ArrayList<Category> food = dm.getCategoriesListOrderByParents(3);
		assertEquals(3, food.size());
		assertEquals("Food", food.get(0).name);
		assertEquals(3, food.get(2)._id);

		// every category with some flag: all but 15
		TreeSet<Long> ids = new TreeSet<Long>();
		for (HashMap<String, Object> category : dm.getShowOnMenuCategoryList(c)) {
			ids.add((Long) category.get("_id"));
		}
		assertEquals(new TreeSet<Long>(Arrays.asList(3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 116L)), ids);

		// a POI under a child of the custom category (116) gets the custom category's text
		dm.getDatabase().execSQL("insert into cat (_id, parent__id, icon__id, display_full, flags) values (117, 116, 69, 'Walks', 1)");
		dm.getDatabase().execSQL("update poicat set cat__id = 117 where poi__id = 104 and major = 1");
		assertEquals("A Selvi Fen pick", dm.getDisplayText(104));

		// a line a category link of a POI, major links first
		dm.dumpDataBase(c);
		List<String> dump = Files.readAllLines(new File(c.getFilesDir(), "databasedump").toPath());
		assertEquals(20, dump.size());
		assertTrue(dump.indexOf("100,Cuba Street Espresso,-41.2935,174.7753,112 Cuba Street, Te Aro, Wellington") > 0);
	}

	private static TreeSet<String> field(List<String> rows, String separator, int index) {
		TreeSet<String> values = new TreeSet<String>();
		for (String row : rows) {
			values.add(row.split(separator)[index]);
		}
		return values;
	}
}

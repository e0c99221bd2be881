package nz.co.selvifen.poi;

import java.util.ArrayList;
import java.util.HashMap;

import nz.co.selvifen.poi.tables.Table_poi_to_cat;

/**
 * Container for poicat links; each link maps its Table_poi_to_cat columns to their values.
 */
public class POIsToCats extends ArrayList<HashMap<Enum<Table_poi_to_cat>, Object>> {

	private static final long serialVersionUID = 1L;
}

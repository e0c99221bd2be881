package nz.co.selvifen.deal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the "deal" array of a server reply into deals.
 */
public class DealDAO {

	public static List<Deal> getDeals(JSONArray jsonArray) throws JSONException {
		List<Deal> deals = new ArrayList<Deal>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.getJSONObject(i);
			// ids come as text; getLong reads them as numbers
			deals.add(new Deal(json.getLong("_id"), json.getLong("poi_id"),
					json.getString("title"), json.getString("description"),
					json.getDouble("latitude"), json.getDouble("longitude")));
		}
		return deals;
	}
}

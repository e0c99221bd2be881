/*
 * Stand-in for the app's server (the real one is not available). It answers the app's poll
 * (Extractor) on 127.0.0.1 with data from stubs/server/seed.json; the README tells how it is run.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {

	private static final String LATIN1 = "ISO-8859-1";

	private HttpServer http;

	// The change log: entry n (sequence number n + 1) is items[n], sent under the reply key kinds[n]
	// ("cat", "poi" or "user_comment").
	private final List<String> kinds = new ArrayList<String>();
	private final List<JSONObject> items = new ArrayList<JSONObject>();

	private final JSONArray deals;
	private final int dealRadius;
	private String message;
	private int pageSize = 100;
	private int polls = 0;
	private long nextUserId = 1001;
	private long nextCommentId = 1;

	private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
	private final List<byte[]> photos = new ArrayList<byte[]>();
	private final List<String> photoNames = new ArrayList<String>();

	private StandInServer(JSONObject seed) throws JSONException {
		JSONArray cats = seed.getJSONArray("cat");
		for (int i = 0; i < cats.length(); i++) {
			log("cat", cats.getJSONObject(i).put("action", "new"));
		}
		JSONArray pois = seed.getJSONArray("poi");
		for (int i = 0; i < pois.length(); i++) {
			log("poi", pois.getJSONObject(i).put("action", "new"));
		}
		// Later changes, each {"cat": {...}} or {"poi": {...}} carrying its own action.
		JSONArray changes = seed.getJSONArray("changes");
		for (int i = 0; i < changes.length(); i++) {
			JSONObject change = changes.getJSONObject(i);
			String kind = change.has("cat") ? "cat" : "poi";
			log(kind, change.getJSONObject(kind));
		}
		deals = seed.getJSONArray("deal");
		dealRadius = seed.getInt("deal_radius");
		message = seed.has("message") ? seed.getString("message") : null;
	}

	/**
	 * Loads the seed (system property standin.seed, default stubs/server/seed.json) and listens on
	 * 127.0.0.1:port.
	 */
	public static StandInServer start(int port) throws IOException, JSONException {
		String path = System.getProperty("standin.seed", "stubs/server/seed.json");
		StandInServer server = new StandInServer(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8")));
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] a) throws Exception {
		start(8765);
		System.out.println("Stand-in server on http://127.0.0.1:8765/poll");
		Thread.currentThread().join();
	}

	private void log(String kind, JSONObject item) {
		kinds.add(kind);
		items.add(item);
	}

	public synchronized void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/** Queues a message sent once, with the next reply. */
	public synchronized void setMessage(String message) {
		this.message = message;
	}

	/** The data objects of the inputs of this type, as received. */
	public synchronized List<JSONObject> received(String type) {
		List<JSONObject> list = received.get(type);
		return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	public synchronized List<byte[]> photos() {
		return new ArrayList<byte[]>(photos);
	}

	/** File names of the photo parts, in the order of photos(). */
	public synchronized List<String> photoNames() {
		return new ArrayList<String>(photoNames);
	}

	public synchronized int polls() {
		return polls;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		byte[] out;
		try {
			out = poll(readJsonData(exchange)).toString().getBytes("UTF-8");
		} catch (Exception e) {
			code = 400;
			out = String.valueOf(e).getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, out.length);
		OutputStream body = exchange.getResponseBody();
		body.write(out);
		body.close();
	}

	/**
	 * Splits the multipart/form-data body: returns the "jsondata" field and keeps each "photo" file.
	 * The body is read as ISO-8859-1 so that every byte maps to one char and back.
	 */
	private JSONObject readJsonData(HttpExchange exchange) throws IOException, JSONException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String body = new String(readAll(exchange.getRequestBody()), LATIN1);
		String json = null;
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			// The part ends with the CRLF that comes before the next boundary.
			byte[] content = part.substring(split + 4, part.length() - 2).getBytes(LATIN1);
			if (head.contains("name=\"jsondata\"")) {
				json = new String(content, "UTF-8");
			} else if (head.contains("name=\"photo\"")) {
				int name = head.indexOf("filename=\"");
				photos.add(content);
				photoNames.add(name < 0 ? "" : head.substring(name + 10, head.indexOf('"', name + 10)));
			}
		}
		return new JSONObject(json);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private JSONObject poll(JSONObject request) throws JSONException {
		polls++;
		JSONObject reply = new JSONObject();
		if (request.optString("user_id").equals("0")) {
			reply.put("user_id", String.valueOf(nextUserId++));
		}

		// One page of the changes after the client's update_id: pageSize category or place changes,
		// with the comments that fall among and after them, so a full page always holds one of those.
		long from = request.optLong("update_id");
		int last = (int) from;
		for (int changes = 0; last < items.size(); last++) {
			String kind = kinds.get(last);
			if (!kind.equals("user_comment") && changes++ == pageSize) {
				break;
			}
			if (!reply.has(kind)) {
				reply.put(kind, new JSONArray());
			}
			reply.getJSONArray(kind).put(items.get(last));
		}
		reply.put("update_id", last);
		reply.put("buffer_full", last < items.size());

		// Inputs are recorded after the page is taken, so a comment shows on the next polls.
		JSONArray inputs = request.optJSONArray("user_input");
		for (int i = 0; inputs != null && i < inputs.length(); i++) {
			JSONObject input = inputs.getJSONObject(i);
			Object value = input.get("data");
			JSONObject data = value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
			String type = input.getString("type");
			if (!received.containsKey(type)) {
				received.put(type, new ArrayList<JSONObject>());
			}
			received.get(type).add(data);
			if (type.equals("comment")) {
				JSONObject comment = new JSONObject();
				comment.put("action", "new");
				comment.put("_id", String.valueOf(nextCommentId++));
				comment.put("poi_id", data.optString("poi_id"));
				comment.put("user_id", data.optString("user_id"));
				comment.put("comment_text_en", data.optString("user_comment"));
				comment.put("reply_text_en", "");
				comment.put("modified", String.format("%tF", data.optLong("timestamp") * 1000));
				comment.put("rating", data.optString("rating"));
				log("user_comment", comment);
			}
		}

		// The deals within deal_radius metres of the client's stored location.
		double lat = request.optDouble("latitude");
		double lon = request.optDouble("longitude");
		JSONArray near = new JSONArray();
		for (int i = 0; i < deals.length(); i++) {
			JSONObject deal = deals.getJSONObject(i);
			if (distance(lat, lon, deal.getDouble("latitude"), deal.getDouble("longitude")) <= dealRadius) {
				near.put(deal);
			}
		}
		if (near.length() > 0) {
			reply.put("deal", near);
		}
		reply.put("deal_radius", dealRadius);

		if (message != null) {
			reply.put("message", message);
			message = null;
		}
		return reply;
	}

	/** Haversine distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}

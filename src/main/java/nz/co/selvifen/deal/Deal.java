/*
 * An immutable value for one deal: its id, the POI it belongs to, its text and its position.
 */
package nz.co.selvifen.deal;

/**
 * A deal sent by the server for a POI near the user.
 */
public class Deal {

	private long id;
	/**
	 * The POI's id. VoucherDataBase.toPOIs looks the POI up by it and drops the deal when no POI
	 * is found.
	 */
	private long poi_id;
	private String title;
	private String description;
	private double latitude;
	private double longitude;

	public Deal(long id, long poi_id, String title, String description,
			double latitude, double longitude) {
		this.id = id;
		this.poi_id = poi_id;
		this.title = title;
		this.description = description;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public long getId() {
		return id;
	}

	public long getPoi_id() {
		return poi_id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}

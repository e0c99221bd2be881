/*
 * Holds one point of interest: a plain record with getters and setters. It is filled either
 * through the two-argument constructor plus setters, or all at once through the marker
 * constructor. The image field is kept non-null on both paths: the initializer sets it to "" and
 * setImage maps null to "".
 */
package nz.co.selvifen.poi;

/**
 * One point of interest as read from the poi table (with its category when joined).
 */
public class POI {
	private long id;
	private boolean favorite;
	private double latitude;
	private double longitude;
	private float priority;
	private String name;
	private String address;
	private String icon;
	/**
	 * Starts as "" so that a POI made with the (id, favorite) constructor also returns a non-null
	 * image.
	 */
	private String image = "";
	private String contact;
	private String hours;
	private String fees;
	private String details;
	private String directions;
	private String comment;
	private String website;
	private String rating;
	private String status;
	private String major;
	private String custom;
	private long cat;
	private boolean hasBookingLink;

	/**
	 * An empty POI whose fields the setters fill in.
	 */
	public POI(long id, boolean favorite) {
		// Every other field keeps its Java default until a setter runs: null strings (except
		// image), 0.0 coordinates, priority 0, cat 0 and hasBookingLink false.
		this.id = id;
		this.favorite = favorite;
	}

	/**
	 * A map marker: position, priority, name, address, icon and image.
	 */
	public POI(long id, double latitude, double longitude, float priority, String name, String address, String icon, String image) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.priority = priority;
		this.name = name;
		this.address = address;
		this.icon = icon;
		// Goes through setImage rather than a plain assignment, so a null image argument is stored
		// as "" and getImage stays non-null.
		setImage(image);
	}

	public long getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * Never null: "" when the POI has no image.
	 */
	public String getImage() {
		return image;
	}

	/**
	 * Returns 0 until setCat is called; neither constructor sets it.
	 */
	public long getCat() {
		return cat;
	}

	public String getDetails() {
		return details;
	}

	public String getWebsite() {
		return website;
	}

	public String getComment() {
		return comment;
	}

	public String getContact() {
		return contact;
	}

	public String getFees() {
		return fees;
	}

	public String getHours() {
		return hours;
	}

	/**
	 * False unless setHasBookingLink(true) was called; neither constructor sets it.
	 */
	public boolean isHasBookingLink() {
		return hasBookingLink;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public void setFees(String fees) {
		this.fees = fees;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setDirections(String directions) {
		this.directions = directions;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * A NULL image column gives "".
	 */
	public void setImage(String image) {
		this.image = (image == null) ? "" : image;
	}

	public void setPriority(float priority) {
		this.priority = priority;
	}

	/**
	 * Display name of the category the POI was read with.
	 */
	public void setMajor(String major) {
		this.major = major;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * The category's custom JSON text.
	 */
	public void setCustom(String custom) {
		this.custom = custom;
	}

	public void setCat(long cat) {
		this.cat = cat;
	}

	public void setHasBookingLink(boolean hasBookingLink) {
		this.hasBookingLink = hasBookingLink;
	}
}

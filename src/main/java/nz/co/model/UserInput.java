package nz.co.model;

/**
 * One row of user_input: something the user did that waits to be sent to the server.
 */
public class UserInput {
	private long _id;
	private String type;
	private String json;
	private boolean isSent;

	public UserInput(long _id, String type, String json, boolean isSent) {
		this._id = _id;
		this.type = type;
		this.json = json;
		this.isSent = isSent;
	}

	public long getId() {
		return _id;
	}

	/**
	 * "poi", "problem", "comment", "photo" or "event_tracking".
	 */
	public String getType() {
		return type;
	}

	/**
	 * The input's data as JSON text.
	 */
	public String getJson() {
		return json;
	}
}

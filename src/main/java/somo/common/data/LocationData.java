/*
 * Holds one position fix. set fills in every value and marks the fix fresh, isFresh reports that
 * mark once, and the fix counts as valid only when its time is positive.
 */
package somo.common.data;

/**
 * A position (type 2): latitude, longitude, altitude and the time of the fix.
 */
public class LocationData implements DataBean {

	private static final long serialVersionUID = 1L;

	private double latitude, longitude;
	private float altitude;
	private long time;
	private boolean fresh;

	public void set(double latitude, double longitude, float altitude, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.time = time;
		fresh = true;
	}

	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public float getAltitude() { return altitude; }

	/** True once after each new position. */
	public synchronized boolean isFresh() {
		// Read-and-clear under the lock, so two isFresh calls cannot both see true for the same
		// set.
		boolean f = fresh;
		fresh = false;
		return f;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public boolean merge(ApplicationData applicationData) {
		return true;
	}

	@Override
	public boolean isValid() {
		return time > 0;
	}

	@Override
	public String toString() {
		// The text has no time, e.g. "48.1,11.5,520.0", in latitude, longitude, altitude order.
		return latitude + "," + longitude + "," + altitude;
	}
}

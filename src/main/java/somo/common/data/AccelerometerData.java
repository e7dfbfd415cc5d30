package somo.common.data;

/**
 * A sample of the sensor's accelerometer: raw axes and the time it came in (type 3).
 */
public class AccelerometerData implements DataBean {

	private static final long serialVersionUID = 1L;

	private long t;
	private int x, y, z;

	public void setT(long timestamp) { t = timestamp; }
	public void setX(int x) { this.x = x; }
	public void setY(int y) { this.y = y; }
	public void setZ(int z) { this.z = z; }
	public long getT() { return t; }
	public int getX() { return x; }
	public int getY() { return y; }
	public int getZ() { return z; }

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public boolean merge(ApplicationData applicationData) {
		return true;
	}

	@Override
	public boolean isValid() {
		return t > 0;
	}
}

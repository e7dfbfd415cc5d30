package somo.common.data;

import somo.common.Protocol;

/**
 * A motion sample of the wheel sensor (type 1): time step, angle, distance, speed, acceleration.
 * Merging a filled sample makes it the current one in {@link Protocol}; the GPS publishes an
 * unfilled one, since it sets Protocol itself.
 */
public class MotionData implements DataBean {

	private static final long serialVersionUID = 1L;

	private int time;
	private int angle;
	private float distance;
	private float speed;
	private float acceleration;
	private int index;
	private boolean filled;

	public void setTime(int ms) { time = ms; filled = true; }
	public void setAngle(int angle) { this.angle = angle; }
	public void setDistance(float metres) { distance = metres; }
	public void setSpeed(float kmh) { speed = kmh; }
	public void setAcceleration(float acceleration) { this.acceleration = acceleration; }
	public void setIndex(int index) { this.index = index; }

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public boolean merge(ApplicationData applicationData) {
		if (filled) {
			filled = false;
			Protocol.setTime(time);
			boolean valid = isValid();
			Protocol.setValidity((byte) (valid ? 0 : 1));
			if (valid) {
				Protocol.setVelocity(speed);
				Protocol.setAcceleration(acceleration);
				Protocol.setCoordinate(distance);
				Protocol.setUpdated(distance > 0);
				if (Protocol.isStarted() && !Protocol.isPaused()) {
					Protocol.incrementDistance(distance);
					Protocol.incrementTotalDistance(distance);
					Protocol.updateMaxSpeed();
				}
			}
		}
		return true;
	}

	@Override
	public boolean isValid() {
		return time > 0 && !Float.isNaN(speed) && !Float.isInfinite(speed);
	}
}

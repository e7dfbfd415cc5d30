package somo.common;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

import somo.common.data.LocationData;

/**
 * The live state of the ride, shared by the GPS, the sensors, the screen, the logs and the coach
 * link: the current sample (time step, distance step, speed, acceleration, position, heart rate),
 * the trip counters and timers, the lap, start and pause, and the sensor's magnetic table.
 */
public class Protocol {

	public static final long STARTUP_TIMESTAMP = System.currentTimeMillis();
	public static boolean PROTOCOL_STREAMING = true;
	/** The magnet stream and table carry x, y and z. */
	public static boolean MAGNETIC_TABLE_3_AXES = true;
	/** Ends a piped magnet or angle flow. */
	public static final byte[] PACKET_FLOW_END = {(byte) 0xAA, (byte) 0x55, (byte) 0xAA, (byte) 0x55};

	private static long time;
	private static float coordinate;
	private static float distance;
	private static float totalDistance;
	private static float velocity;
	private static float acceleration;
	private static final LinkedList<Float> speeds = new LinkedList<Float>();
	private static final LinkedList<Float> accelerations = new LinkedList<Float>();
	private static int averageSpeedInterval = 3;
	private static int avgCutoffFactor = 0;
	private static float maxSpeed;
	private static byte validity;
	private static boolean updated;
	private static final LocationData position = new LocationData();
	private static int heartRate;
	private static final HrmStats hrmStats = new HrmStats();
	private static int lap;
	private static boolean started, paused;
	private static long timer;
	private static long exactTimerStarted, exactTimerLast;
	private static int batteryLevel = -1;
	private static final Vector<Short> tableX = new Vector<Short>(), tableY = new Vector<Short>(), tableZ = new Vector<Short>();
	private static int tableLength;
	private static int tableStatus = -1;
	private static int sensitivity;

	/** Clears the whole live state. */
	public static synchronized void reset() {
		time = 0;
		coordinate = 0;
		velocity = 0;
		acceleration = 0;
		speeds.clear();
		accelerations.clear();
		validity = 0;
		updated = false;
		heartRate = 0;
		started = false;
		paused = false;
		resetStats();
	}

	/** Clears the trip: distance, maxima, timers, lap and the stats. */
	public static synchronized void resetStats() {
		distance = 0;
		maxSpeed = 0;
		timer = 0;
		exactTimerLast = 0;
		exactTimerStarted = started && !paused ? System.currentTimeMillis() : 0;
		lap = 0;
		hrmStats.reset();
		PowerStats.reset();
		CadenceStats.reset();
	}

	public static long getTime() { return time; }

	/** The time step of the current sample; the plain timer counts them while riding. */
	public static synchronized void setTime(long ms) {
		time = ms;
		if (started && !paused) {
			timer += ms;
		}
	}

	public static float getCoordinate() { return coordinate; }
	public static void setCoordinate(float metres) { coordinate = metres; }
	public static float getDistance() { return distance; }
	public static synchronized void incrementDistance(float metres) { distance += metres; }
	public static float getTotalDistance() { return totalDistance; }
	public static void setTotalDistance(float total) { totalDistance = total; }
	public static synchronized void incrementTotalDistance(float metres) { totalDistance += metres; }
	public static float getVelocity() { return velocity; }

	public static synchronized void setVelocity(float kmh) {
		velocity = kmh;
		add(speeds, kmh);
	}

	public static synchronized float getAveragedSpeed() {
		return average(speeds);
	}

	public static synchronized void setAveragedSpeed(float kmh) {
		speeds.clear();
		speeds.add(kmh);
	}

	public static float getAcceleration() { return acceleration; }

	public static synchronized void setAcceleration(float value) {
		acceleration = value;
		add(accelerations, value);
	}

	public static synchronized float getAveragedAcceleration() {
		return average(accelerations);
	}

	private static void add(LinkedList<Float> values, float value) {
		if (Float.isNaN(value)) {
			return;
		}
		values.add(value);
		while (values.size() > Math.max(1, averageSpeedInterval)) {
			values.removeFirst();
		}
	}

	/**
	 * The mean of the values; with a cut-off factor, values further than factor × mean from the
	 * mean are left out of a second pass.
	 */
	private static float average(LinkedList<Float> values) {
		if (values.isEmpty()) {
			return 0;
		}
		float sum = 0;
		for (float v : values) {
			sum += v;
		}
		float mean = sum / values.size();
		if (avgCutoffFactor <= 0) {
			return mean;
		}
		float kept = 0;
		int n = 0;
		for (float v : values) {
			if (Math.abs(v - mean) <= avgCutoffFactor * Math.abs(mean)) {
				kept += v;
				n++;
			}
		}
		return n == 0 ? mean : kept / n;
	}

	/** Trip average in km/h: distance over the ride timer. */
	public static float getAvgSpeed() {
		long t = getExactTimer();
		return t > 0 ? distance * 3600f / t : 0;
	}

	public static float getMaxSpeed() { return maxSpeed; }

	public static synchronized void updateMaxSpeed() {
		if (velocity > maxSpeed) {
			maxSpeed = velocity;
		}
	}

	public static int getAverageSpeedInterval() { return averageSpeedInterval; }
	public static void setAverageSpeedInterval(int samples) { averageSpeedInterval = samples; }
	public static void setAvgCutoffFactor(int factor) { avgCutoffFactor = factor; }
	public static byte getValidity() { return validity; }
	public static void setValidity(byte value) { validity = value; }
	public static boolean isUpdated() { return updated; }
	public static void setUpdated(boolean value) { updated = value; }
	public static LocationData getPosition() { return position; }

	public static void setPosition(double latitude, double longitude, float altitude, long time) {
		position.set(latitude, longitude, altitude, time);
	}

	public static int getHeartRate() { return heartRate; }
	public static void setHeartRate(int bpm) { heartRate = bpm; }
	public static HrmStats getHrmStats() { return hrmStats; }
	public static int getLap() { return lap; }
	public static void setLap(int value) { lap = value; }
	public static synchronized void incLap() { lap++; }
	public static boolean isStarted() { return started; }

	/** Starting runs the ride timer, stopping holds it. */
	public static synchronized void setStarted(boolean value) {
		if (value != started) {
			holdTimer(!value || paused);
			started = value;
		}
	}

	public static boolean isPaused() { return paused; }

	/** Pausing holds the ride timer until the pause ends. */
	public static synchronized void setPaused(boolean value) {
		if (value != paused) {
			holdTimer(value || !started);
			paused = value;
		}
	}

	private static void holdTimer(boolean hold) {
		long now = System.currentTimeMillis();
		if (hold) {
			if (exactTimerStarted > 0) {
				exactTimerLast += now - exactTimerStarted;
			}
			exactTimerStarted = 0;
		} else {
			exactTimerStarted = now;
		}
	}

	/** The ride timer in ms: the held time plus the running part. */
	public static synchronized long getExactTimer() {
		return exactTimerLast + (exactTimerStarted > 0 ? System.currentTimeMillis() - exactTimerStarted : 0);
	}

	/** The sum of the sample time steps while riding. */
	public static long getTimer() { return timer; }
	public static long getExactTimerStarted() { return exactTimerStarted; }
	public static long getExactTimerLast() { return exactTimerLast; }
	public static int getBatteryLevel() { return batteryLevel; }
	public static void setBatteryLevel(int percent) { batteryLevel = percent; }
	public static Vector<Short> getTableX() { return tableX; }
	public static Vector<Short> getTableY() { return tableY; }
	public static Vector<Short> getTableZ() { return tableZ; }
	public static int getTableLength() { return tableLength; }
	public static void setTableLength(int length) { tableLength = length; }
	public static int getTableStatus() { return tableStatus; }
	public static void setTableStatus(int status) { tableStatus = status; }

	/** Drops the loaded table, so that it is read again. */
	public static void invalidateCalibrationTable() {
		tableX.clear();
		tableY.clear();
		tableZ.clear();
		tableStatus = -1;
	}

	public static int getMagneticXRange() { return range(tableX); }
	public static int getMagneticYRange() { return range(tableY); }
	public static int getMagneticZRange() { return range(tableZ); }

	private static int range(Vector<Short> table) {
		synchronized (table) {
			return table.isEmpty() ? 0 : Collections.max(table) - Collections.min(table);
		}
	}

	public static int getSensitivity() { return sensitivity; }
	public static void setSensitivity(int value) { sensitivity = value; }

	/** Reads up to and including the end marker of a flow, or to the end of the stream. */
	public static void readStopFlowKey(DataInputStream in, Object unused) throws IOException {
		int matched = 0;
		while (matched < PACKET_FLOW_END.length) {
			int b = in.read();
			if (b < 0) {
				return;
			}
			if ((byte) b == PACKET_FLOW_END[matched]) {
				matched++;
			} else {
				matched = (byte) b == PACKET_FLOW_END[0] ? 1 : 0;
			}
		}
	}

	/** Power (W) and grade (%) of the ride. */
	public static class PowerStats {
		private static float current, average, max, grade, minGrade, maxGrade;
		private static int count;

		public static synchronized void update(float power, float grade) {
			current = power;
			PowerStats.grade = grade;
			if (started && !paused) {
				count++;
				average += (power - average) / count;
				max = Math.max(max, power);
				minGrade = Math.min(minGrade, grade);
				maxGrade = Math.max(maxGrade, grade);
			}
		}

		static synchronized void reset() {
			average = max = minGrade = maxGrade = 0;
			count = 0;
		}

		public static float getCurrentPower() { return current; }
		public static float getAveragePower() { return average; }
		public static float getMaxPower() { return max; }
		public static float getCurrentGrade() { return grade; }
		public static float getMaxGrade() { return maxGrade; }
		public static float getMinGrade() { return minGrade; }
	}

	/** Cadence of the ride in rpm; cleared on every new lap. */
	public static class CadenceStats {
		/** A cadence older than this is no longer valid. */
		static final long VALIDITY = 3000L;
		private static int current, max, count;
		private static float average;
		private static long updatedAt;

		public static synchronized void setCurrentCadence(int rpm) {
			current = rpm;
			updatedAt = System.currentTimeMillis();
			if (started && !paused && rpm > 0) {
				count++;
				average += (rpm - average) / count;
				max = Math.max(max, rpm);
			}
		}

		public static int getCurrentCadence() { return current; }
		public static int getAverage() { return Math.round(average); }
		public static int getMax() { return max; }

		public static boolean isValid() {
			return System.currentTimeMillis() - updatedAt <= VALIDITY;
		}

		public static synchronized void reset() {
			average = 0;
			max = 0;
			count = 0;
		}
	}

	/** Heart rate of the ride in bpm. */
	public static class HrmStats {
		private float average;
		private int max, count;

		public synchronized void update(int heartRate) {
			if (heartRate <= 0) {
				return;
			}
			count++;
			average += (heartRate - average) / count;
			max = Math.max(max, heartRate);
		}

		synchronized void reset() {
			average = 0;
			max = 0;
			count = 0;
		}

		public int getAvgHr() { return Math.round(average); }
		public int getMaxHr() { return max; }
	}
}

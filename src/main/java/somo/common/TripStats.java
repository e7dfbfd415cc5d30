/*
 * Carries the results of one lap or a whole trip as plain fields filled by the code that builds
 * the stats, and is serializable, so it can be written out and read back together with its list of
 * per-lap stats. A trip's id comes from its totals file name once injectFilename is called, and
 * from its start time until then.
 */
package somo.common;

import java.io.Serializable;
import java.util.List;

/**
 * Statistics of a lap or a trip: time in ms, distance in m, speeds in km/h, power in W, grade
 * in %. The sample count starts at 1, as the running means use it.
 */
public class TripStats implements Serializable {

	/**
	 * Kept fixed so that stats serialized before a compatible field change still read back;
	 * changing it makes older serialized stats fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Public, and written by injectFilename together with id.
	 */
	public String fileName;

	private long time;
	private float distance, avgSpeed, maxSpeed, minSpeed;
	private float avgCadence;
	private int maxCadence;
	private float avgPower, maxPower;
	private float minGrade, maxGrade;
	private float avgHr;
	private int minHr, maxHr;
	private int counts = 1;
	private int lap;
	/**
	 * Set to the construction time in ms since the epoch, unless setStartTimestamp replaces it.
	 */
	private long startTimestamp = System.currentTimeMillis();
	private String id;
	private List<TripStats> lapStats;

	public long getTime() { return time; }
	public void setTime(long ms) { time = ms; }
	public float getDistance() { return distance; }
	public void setDistance(float metres) { distance = metres; }
	public float getAvgSpeed() { return avgSpeed; }
	public void setAvgSpeed(float kmh) { avgSpeed = kmh; }
	public float getMaxSpeed() { return maxSpeed; }
	public void setMaxSpeed(float kmh) { maxSpeed = kmh; }
	public float getMinSpeed() { return minSpeed; }
	public void setMinSpeed(float kmh) { minSpeed = kmh; }
	public float getAvgCadence() { return avgCadence; }
	public void setAvgCadence(float rpm) { avgCadence = rpm; }
	public int getMaxCadence() { return maxCadence; }
	public void setMaxCadence(int rpm) { maxCadence = rpm; }
	public float getAvgPower() { return avgPower; }
	public void setAvgPower(float watts) { avgPower = watts; }
	public float getMaxPower() { return maxPower; }
	public void setMaxPower(float watts) { maxPower = watts; }
	public float getMinGrade() { return minGrade; }
	public void setMinGrade(float grade) { minGrade = grade; }
	public float getMaxGrade() { return maxGrade; }
	public void setMaxGrade(float grade) { maxGrade = grade; }
	public float getAvgHr() { return avgHr; }
	public void setAvgHr(float bpm) { avgHr = bpm; }
	public int getMinHr() { return minHr; }
	public void setMinHr(int bpm) { minHr = bpm; }
	public int getMaxHr() { return maxHr; }
	public void setMaxHr(int bpm) { maxHr = bpm; }
	public int getCounts() { return counts; }
	public void incCounts() { counts++; }
	public int getLap() { return lap; }
	public void setLap(int lap) { this.lap = lap; }
	public long getStartTimestamp() { return startTimestamp; }
	public void setStartTimestamp(long ms) { startTimestamp = ms; }
	/**
	 * Until injectFilename runs, the id is the start time in ms as text, so two stats built in the
	 * same ms share an id.
	 */
	public String getId() { return id != null ? id : String.valueOf(startTimestamp); }
	/**
	 * Null until setLapStats is called.
	 */
	public List<TripStats> getLapStats() { return lapStats; }
	public void setLapStats(List<TripStats> laps) { lapStats = laps; }

	/** Records the totals file the stats were read from; its name is the trip's id. */
	public void injectFilename(String fileName) {
		this.fileName = fileName;
		this.id = fileName;
	}

	@Override
	public String toString() {
		// Only four fields, for logs.
		return "lap=" + lap + ", time=" + time + ", distance=" + distance + ", avgSpeed=" + avgSpeed;
	}
}

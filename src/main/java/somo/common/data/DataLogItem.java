/*
 * Plain holder for one ride-data row: the times, distances, speed, acceleration, cadence, power,
 * grade, lap, heart rate and an optional position. The setters store values as given, with no
 * checks or conversions.
 */
package somo.common.data;

/**
 * One row of ride data, as a coach packet carries it.
 */
public class DataLogItem {

	/**
	 * These are never initialised, so an unset int reads as 0 and an unset float as 0.0; a row
	 * cannot tell a real zero from a missing value.
	 */
	private int time, totalTime, cadence, lap, heartRate;
	private float distance, totalDistance, speed, acceleration, power, grade;
	/**
	 * Stays null until setLocation is called, so rows without a fix return null from getLocation.
	 */
	private LocationData location;

	public int getTime() { return time; }
	public void setTime(int ms) { time = ms; }
	public int getTotalTime() { return totalTime; }
	public void setTotalTime(int ms) { totalTime = ms; }
	public float getDistance() { return distance; }
	public void setDistance(float metres) { distance = metres; }
	public float getTotalDistance() { return totalDistance; }
	public void setTotalDistance(float metres) { totalDistance = metres; }
	public float getSpeed() { return speed; }
	public void setSpeed(float kmh) { speed = kmh; }
	public float getAcceleration() { return acceleration; }
	public void setAcceleration(float acceleration) { this.acceleration = acceleration; }
	public int getCadence() { return cadence; }
	public void setCadence(int rpm) { cadence = rpm; }
	public float getPower() { return power; }
	public void setPower(float watts) { power = watts; }
	public float getGrade() { return grade; }
	public void setGrade(float grade) { this.grade = grade; }
	public LocationData getLocation() { return location; }
	public void setLocation(LocationData location) { this.location = location; }
	public int getLap() { return lap; }
	public void setLap(int lap) { this.lap = lap; }
	public int getHeartRate() { return heartRate; }
	public void setHeartRate(int bpm) { heartRate = bpm; }
}

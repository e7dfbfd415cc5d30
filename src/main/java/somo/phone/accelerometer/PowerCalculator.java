/*
 * Each filtered accelerometer sample arrives with its grade. update clamps that grade, folds it
 * into a time-weighted running grade, and passes the power computed from Protocol's averaged speed
 * and acceleration, together with that grade, to Protocol.PowerStats. The masses, flags and
 * intervals are static settings shared by every caller.
 */
package somo.phone.accelerometer;

import somo.common.Protocol;

/**
 * Power from the masses, the speed, the acceleration, the grade and the resistance curve:
 * P = (mc + mv) · (a · accelerationImpact + g · grade + deceleration(v)) · v, with the grade
 * averaged over its interval.
 */
public class PowerCalculator {

	/**
	 * This curve supplies the resistance term. Its coefficients are static, so a finished
	 * calibration changes every later power value.
	 */
	public static final DecelerationCurve DECELERATION = new DecelerationCurve();
	public static boolean POWER_AVERAGING_SRM_LIKE = false;
	public static float accelerationImpact = 1f;

	static final float G = 9.81f;

	private static float mc = 75f, mv = 9f;
	private static int powerAvgInterval = 3000, gradeAvgInterval = 3000;
	private static int resistanceFittingMode;
	private static boolean includeGradeInPower = true;
	private static byte accelerometerMode;
	private static boolean trainerMode;
	private static boolean usePresets;
	private static float gradeCutoff = 30f;
	private static float grade;
	/**
	 * Zero means no sample has arrived yet, so the first sample sets the grade directly.
	 */
	private static long lastUpdate;

	/** Takes a new grade sample and gives the power to Protocol. */
	static synchronized void update(float sampleGrade, long timestamp) {
		if (Math.abs(sampleGrade) > gradeCutoff) {
			// For example, with the cutoff at 30, a sample of -45 becomes -30.
			sampleGrade = Math.signum(sampleGrade) * gradeCutoff;
		}
		boolean first = lastUpdate == 0;
		// If time goes backwards, dt becomes 0, so that sample leaves the grade unchanged.
		long dt = first ? 0 : Math.max(0, timestamp - lastUpdate);
		lastUpdate = timestamp;
		// For example, with dt 1000 and an interval of 3000, w is 1/3, and a grade of 3 with a
		// sample of 6 becomes 4. A gap as long as the interval or longer replaces the grade
		// outright.
		float w = gradeAvgInterval <= 0 ? 1f : Math.min(1f, (float) dt / gradeAvgInterval);
		grade = first ? sampleGrade : grade + w * (sampleGrade - grade);
		if (trainerMode) {
			// In trainer mode the stored grade, and so the slope term, is always zero.
			grade = 0;
		}
		Protocol.PowerStats.update(power(Protocol.getAveragedSpeed(), Protocol.getAveragedAcceleration(), grade), grade);
	}

	/** Power in W at a speed (km/h), an acceleration (m/s²) and a grade (%); never below 0. */
	static float power(float kmh, float acceleration, float gradePercent) {
		float v = kmh / 3.6f;
		// The grade in percent is turned into the sine of its angle. For example, 10% gives atan
		// 0.1, about 5.71°, a sine of about 0.0995, and about 0.976 m/s².
		float slope = includeGradeInPower ? G * (float) Math.sin(Math.atan(gradePercent / 100f)) : 0;
		float p = (mc + mv) * (acceleration * accelerationImpact + slope + DecelerationCurve.deceleration(v)) * v;
		// For example, with the default masses and curve at 36 km/h and no acceleration or grade,
		// v is 10, the deceleration is 0.05 + 0.003·100 = 0.35, and p = 84·0.35·10 = 294 W.
		// Negative values, such as on a steep descent, are clamped to 0.
		return Math.max(0, p);
	}

	public static float getGrade() { return grade; }
	public static float getMc() { return mc; }
	public static void setMc(float kg) { mc = kg; }
	public static float getMv() { return mv; }
	public static void setMv(float kg) { mv = kg; }
	public static int getPowerAvgInterval() { return powerAvgInterval; }
	public static void setPowerAvgInterval(int ms) { powerAvgInterval = ms; }
	public static int getGradeAvgInterval() { return gradeAvgInterval; }
	public static void setGradeAvgInterval(int ms) { gradeAvgInterval = ms; }
	public static int getResistanceFittingMode() { return resistanceFittingMode; }
	public static void setResistanceFittingMode(int mode) { resistanceFittingMode = mode; }
	public static boolean isIncludeGradeInPower() { return includeGradeInPower; }
	public static void setIncludeGradeInPower(boolean on) { includeGradeInPower = on; }
	public static byte getAccelerometerMode() { return accelerometerMode; }
	public static void setAccelerometerMode(byte mode) { accelerometerMode = mode; }
	public static void setTrainerMode(boolean on) { trainerMode = on; }
	public static void setUsePresets(boolean on) { usePresets = on; }
	public static void setGradeCutoff(float cutoff) { gradeCutoff = cutoff; }
}

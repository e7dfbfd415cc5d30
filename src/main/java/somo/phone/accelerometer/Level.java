package somo.phone.accelerometer;

import java.util.Locale;

/**
 * The zero level: the gravity vector while the bike stands level. The grade is the tilt of the
 * current gravity vector from it; the grade direction flips its sign.
 */
public class Level {

	private static Value zeroLevel = new Value();
	private static boolean gradeDirection = true;

	/** A gravity vector; its text form is "x;y;z". */
	public static class Value {
		final double x, y, z;

		public Value() {
			this(0, 0, 9.81);
		}

		Value(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public static Value average(Value a, Value b) {
			return new Value((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
		}

		@Override
		public String toString() {
			return String.format(Locale.US, "%.4f;%.4f;%.4f", x, y, z);
		}
	}

	public static void setZeroLevel(double x, double y, float z) {
		zeroLevel = new Value(x, y, z);
	}

	static void setZeroLevel(Value value) {
		zeroLevel = value;
	}

	public static Value getZeroLevelValue() {
		return zeroLevel;
	}

	/** Takes the text form of a Value; text that does not parse leaves the level as it is. */
	public static void restoreZeroLevelValue(String value) {
		try {
			String[] p = value.split(";");
			zeroLevel = new Value(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
		} catch (RuntimeException e) {
			// keep the current level
		}
	}

	public static boolean getGradeDirection() { return gradeDirection; }
	public static void setGradeDirection(boolean direction) { gradeDirection = direction; }

	/**
	 * The grade in % of a gravity vector: the tangent of its angle to the zero level, rising when
	 * y grows (the phone's y axis points along the bike).
	 */
	static float grade(double x, double y, double z) {
		Value l = zeroLevel;
		double dot = x * l.x + y * l.y + z * l.z;
		double norm = Math.sqrt(x * x + y * y + z * z) * Math.sqrt(l.x * l.x + l.y * l.y + l.z * l.z);
		if (norm == 0) {
			return 0;
		}
		double angle = Math.acos(Math.max(-1, Math.min(1, dot / norm)));
		double sign = (y - l.y) >= 0 ? 1 : -1;
		return (float) (Math.tan(angle) * 100 * sign * (gradeDirection ? 1 : -1));
	}
}

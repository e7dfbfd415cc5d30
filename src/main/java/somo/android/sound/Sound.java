package somo.android.sound;

public class Sound {
	
	public static final byte TYPE_ACCELERATION = 1;
	public static final byte TYPE_CADENCE = 2;
	public static final byte TYPE_COASTING = 3;
	public static final byte TYPE_FREE_FALL = 4;
	public static final byte TYPE_HEART_RATE = 5;
	public static final byte TYPE_POWER = 6;
	
	/**
	 * What an index means depends on the type: INDEX_ACCELERATION and INDEX_AIR are both 1, and
	 * INDEX_DECELERATION and INDEX_LANDING are both 2.
	 */
	public static final byte INDEX_DECELERATION = 2;
	public static final byte INDEX_ACCELERATION = 1;
	public static final byte INDEX_AIR = 1;
	public static final byte INDEX_LANDING = 2;
	
	public final byte type;
	public final byte index;
	
	private String path;
	
	Sound(byte type, byte condition) {
		this.type = type;
		this.index = condition;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 *	Two {@link Sound}s are equal if they have the same type and associated condition.
	 */
	@Override
	public boolean equals(Object o) {
		// The path is ignored, so a Sound with no path matches a loaded one with the same type and
		// index.
		if (o instanceof Sound) {
			Sound s2 = (Sound) o;
			return (type == s2.type) && (index == s2.index);
		}
		return false;
	}
	
	/**
	 * The hash code of a {@link Sound} depends on its type and condition.
	 * 
	 * @return the hash code.
	 */
	@Override
	public int hashCode() {
		// For example, type 2 with index 1 gives 2 << 9 = 1024.
		return type << (index + 8);
	}
	
	@Override
	public String toString() {
		return "Sound {" + type + ", " + index + ", " + path + "}";
	}
}

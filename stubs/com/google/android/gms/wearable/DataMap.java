/*
 * Stand-in for Google Play services' Wearable API (a host: the Play services app and the watch).
 * Written from the app's calls; the watch is the one WearableHost declares.
 */
package com.google.android.gms.wearable;

import java.util.Set;
import java.util.TreeMap;

/** Named values sent to the watch. */
public class DataMap {

	private final TreeMap<String, Object> values = new TreeMap<String, Object>();

	public void putFloat(String key, float value) { values.put(key, value); }
	public void putInt(String key, int value) { values.put(key, value); }
	public void putLong(String key, long value) { values.put(key, value); }
	public void putByte(String key, byte value) { values.put(key, value); }
	public void putBoolean(String key, boolean value) { values.put(key, value); }
	public void putString(String key, String value) { values.put(key, value); }

	public void putAll(DataMap other) {
		values.putAll(other.values);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) values.get(key);
	}

	public Set<String> keySet() {
		return values.keySet();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}

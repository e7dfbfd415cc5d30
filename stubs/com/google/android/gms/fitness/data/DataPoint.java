/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The values of a data type over a time interval. */
public final class DataPoint {

	private final DataType dataType;
	private final Map<Field, Value> values = new LinkedHashMap<Field, Value>();
	private long startMillis, endMillis;

	DataPoint(DataType dataType) {
		this.dataType = dataType;
		for (Field f : dataType.getFields()) {
			values.put(f, new Value());
		}
	}

	public DataPoint setTimeInterval(long start, long end, TimeUnit unit) {
		startMillis = unit.toMillis(start);
		endMillis = unit.toMillis(end);
		return this;
	}

	public long getStartTime(TimeUnit unit) {
		return unit.convert(startMillis, TimeUnit.MILLISECONDS);
	}

	public long getEndTime(TimeUnit unit) {
		return unit.convert(endMillis, TimeUnit.MILLISECONDS);
	}

	public DataType getDataType() {
		return dataType;
	}

	public Value getValue(Field field) {
		Value v = values.get(field);
		if (v == null) {
			throw new IllegalArgumentException(field + " is not a field of " + dataType);
		}
		return v;
	}

	/** Sets the fields in their order. */
	public DataPoint setFloatValues(float... floats) {
		int i = 0;
		for (Value v : values.values()) {
			if (i < floats.length) {
				v.setFloat(floats[i++]);
			}
		}
		return this;
	}

	@Override
	public String toString() {
		return dataType + "[" + startMillis + ".." + endMillis + "]" + values;
	}
}

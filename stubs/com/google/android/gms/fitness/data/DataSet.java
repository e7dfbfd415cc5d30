/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

/** The data points of one source. */
public final class DataSet {

	private final DataSource dataSource;
	private final List<DataPoint> points = new ArrayList<DataPoint>();

	private DataSet(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public static DataSet create(DataSource dataSource) {
		return new DataSet(dataSource);
	}

	public DataPoint createDataPoint() {
		return new DataPoint(dataSource.getDataType());
	}

	public void add(DataPoint point) {
		if (point.getDataType() != dataSource.getDataType()) {
			throw new IllegalArgumentException(point.getDataType() + " does not fit " + dataSource.getDataType());
		}
		points.add(point);
	}

	public List<DataPoint> getDataPoints() {
		return points;
	}

	public DataType getDataType() {
		return dataSource.getDataType();
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}

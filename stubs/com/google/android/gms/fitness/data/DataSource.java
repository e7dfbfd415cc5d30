/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.data;

import android.content.Context;

/** Where data comes from: an app, a type and a name. */
public final class DataSource {

	public static final int TYPE_RAW = 0;
	public static final int TYPE_DERIVED = 1;

	private String appPackageName;
	private DataType dataType;
	private String name;
	private int type;

	public static final class Builder {
		private final DataSource source = new DataSource();

		public Builder setAppPackageName(String packageName) {
			source.appPackageName = packageName;
			return this;
		}

		public Builder setAppPackageName(Context context) {
			return setAppPackageName(context.getPackageName());
		}

		public Builder setDataType(DataType dataType) {
			source.dataType = dataType;
			return this;
		}

		public Builder setName(String name) {
			source.name = name;
			return this;
		}

		public Builder setType(int type) {
			source.type = type;
			return this;
		}

		public DataSource build() {
			if (source.dataType == null) {
				throw new IllegalStateException("no data type");
			}
			return source;
		}
	}

	public DataType getDataType() {
		return dataType;
	}

	public String getName() {
		return name;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public int getType() {
		return type;
	}
}

/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/** A named, timed activity. */
public final class Session {

	private String name, identifier, description, activity;
	private long startMillis, endMillis;

	public static final class Builder {
		private final Session session = new Session();

		public Builder setName(String name) { session.name = name; return this; }
		public Builder setIdentifier(String identifier) { session.identifier = identifier; return this; }
		public Builder setDescription(String description) { session.description = description; return this; }
		public Builder setActivity(String activity) { session.activity = activity; return this; }

		public Builder setStartTime(long time, TimeUnit unit) {
			session.startMillis = unit.toMillis(time);
			return this;
		}

		public Builder setEndTime(long time, TimeUnit unit) {
			session.endMillis = unit.toMillis(time);
			return this;
		}

		public Session build() {
			if (session.startMillis <= 0 || (session.endMillis != 0 && session.endMillis < session.startMillis)) {
				throw new IllegalStateException("bad session times");
			}
			return session;
		}
	}

	public String getName() { return name; }
	public String getIdentifier() { return identifier; }
	public String getDescription() { return description; }
	public String getActivity() { return activity; }
	public long getStartTime(TimeUnit unit) { return unit.convert(startMillis, TimeUnit.MILLISECONDS); }
	public long getEndTime(TimeUnit unit) { return unit.convert(endMillis, TimeUnit.MILLISECONDS); }

	@Override
	public String toString() {
		return "Session{" + identifier + ", " + name + ", " + startMillis + ".." + endMillis + "}";
	}
}

package somo.common.data;

import java.io.Serializable;

/**
 * A typed piece of data published by a {@link DataProvider}. Types: 1 motion, 2 location,
 * 4 heart rate, 5 cadence, 8 timer tick, 9 voltage, 11 version, 12 sensitivity, 13 watch.
 */
public interface DataBean extends Serializable {

	int getType();

	/** Pushes the values into the application state; true when the bean is to be published. */
	boolean merge(ApplicationData applicationData);

	boolean isValid();
}

package somo.common.data.sensor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Consumer of the sensor's raw magnet stream.
 */
public interface XYStreamListener {

	/** Reads records until the flow ends. */
	void readStream(InputStream in) throws IOException;
}

/*
 * Defines the byte link to a device: open it, obtain its output and input streams, and close it.
 */
package somo.phone.btcom.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A raw byte link to a device.
 */
public interface ConnectorProxy {

	void openConnection() throws IOException;

	OutputStream getOutputStream() throws IOException;

	InputStream getInputStream() throws IOException;

	void closeConnection() throws IOException;
}

package somo.common;

/**
 * A line logger handed to a connection.
 */
public interface ILogger {

	void log(String message);
}

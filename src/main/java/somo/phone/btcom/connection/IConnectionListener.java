package somo.phone.btcom.connection;

/**
 * The owner of a sensor connection: told when it opens and closes.
 */
public interface IConnectionListener {

	void connectionOpened();

	/** reason 1 asks for a reconnect. */
	void connectionClosed(byte reason);
}

package somo.phone.btcom.connection;

import java.io.IOException;
import java.io.InputStream;

import somo.common.data.sensor.XYStreamListener;

/**
 * The transport to the speed sensor: the commands go out through it, the answers come back
 * through its handle methods.
 */
public interface IServerConnectionHandlerListener {

	Integer sendMessage(String message);

	Integer sendMessage(byte[] message);

	void close() throws IOException;

	void handleErrorClose(String message);

	void setStreamListener(XYStreamListener listener);

	void handleOpen();

	void handleClose(byte reason);

	void handlePacket(int packetType, InputStream in) throws IOException;

	void purgeInputStream();

	void handleReceivedMessage(byte[] data);

	void handleQueuedMessageWasSent(Integer messageId);

	void handleOpenError(String message);

	boolean isConnected();
}

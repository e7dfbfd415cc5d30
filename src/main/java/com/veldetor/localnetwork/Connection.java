/*
 * Thread that owns one socket and exchanges newline-terminated text packets over it. run() sets
 * started, then reads lines until the stream ends or an exception occurs, passing each line to the
 * handler. Every exit from the read loop reports an error and then a close reason, always with
 * Server.SERVER_ID as the id. close() clears started before closing the socket, and notifyFinished
 * uses that flag to tell a requested close from a failure.
 */
package com.veldetor.localnetwork;

import com.veldetor.localnetwork.server.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class Connection extends Thread implements Closeable {

	private Socket mSocket;
	protected ConnectionHandler mConnectionHandler;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	protected BufferedWriter mWriter;
	protected BufferedReader mReader;
	/**
	 * Volatile because run() on this thread and close() or sendMessage() on other threads all read
	 * or write it.
	 */
	protected volatile boolean started;

	public Connection(Socket sc, ConnectionHandler handler) throws IOException {
		this.mSocket = sc;
		mConnectionHandler = handler;
		mInputStream = mSocket.getInputStream();
		mOutputStream = mSocket.getOutputStream();
		mWriter = new BufferedWriter(new OutputStreamWriter(mOutputStream));
		mReader = new BufferedReader(new InputStreamReader(mInputStream));
	}

	@Override
	public void run() {
		// started becomes true only when run() begins on the new thread, so sendMessage called
		// right after start() can still see false and throw.
		started = true;
		try {
			if (Server.DEBUG)
				System.out.println("after request connection started " + started + " output stream " + mOutputStream);	
			
			while (started) {
				String packet = mReader.readLine();
				// End of stream is turned into an exception, so it follows the same path as a read
				// failure: notifyError, then notifyFinished.
				if (packet == null)
					throw new IOException("Connection: read null line, let's reconnect");
				notifyMessageReceived(packet);
			}
		} catch (Exception e) {
			notifyError(e);
		} finally {
			notifyFinished();
		}
	}

	protected void requestConnectionId() throws Exception {
	}

	protected void notifyError(Throwable e) {
		mConnectionHandler.errorDuringConnection(Server.SERVER_ID, e, started);
	}

	protected void notifyMessageReceived(String packet) {
		if (Server.DEBUG)
			System.out.println("ServerConnection.recieve" + packet);
		mConnectionHandler.messageReceived(Server.SERVER_ID, packet);
	}

	protected void notifyFinished() {
		// If close() ran first, started is false and the reason is CONNECTION_CLOSED. If the loop
		// ended while started was still true, the reason is CONNECTION_CLOSE_REASON_ERROR.
		int reason = started == true ? ConnectionHandler.CONNECTION_CLOSE_REASON_ERROR
				: ConnectionHandler.CONNECTION_CLOSED;
		mConnectionHandler.connectionClosed(Server.SERVER_ID, reason);
	}

	@Override
	public void close() {
		// The flag is cleared before the socket closes, so the read failure this causes in run()
		// is reported as a normal close, not as an error.
		started = false;
		if (mSocket != null) {
			try {
				mSocket.close();
				if (Server.DEBUG)
					System.out.println("Connection.close(): closed");
			} catch (IOException e) {
			}
			mSocket = null;
		}
	}

	public boolean isStarted() {
		return started;
	}

	public String getRemoteAddress() {
		// Returns null once close() has run, because mSocket is then set to null.
		return mSocket != null && mSocket.isConnected() ? mSocket
				.getRemoteSocketAddress().toString() : null;
	}

	public void sendMessage(String message) {
		if (!started || mOutputStream == null) {
			throw new IllegalStateException("Connection is closed or OutputStream is null");
		}
		try {
			mWriter.write(message);
			mWriter.newLine();
			mWriter.flush();
		} catch (IOException e) {
			// A write failure is passed to the handler rather than thrown, so callers only see the
			// IllegalStateException for a connection that is not started.
			notifyError(e);
		}
	}

}

/*
 * Client test handler whose only active callback is messageReceived. It prints each message and,
 * when the message contains PACKET_REQUEST_ID, replies with an id string through the Connection
 * set by setClient.
 */
package com.veldetor.localnetwork;

import com.veldetor.localnetwork.server.ConnectionManager;

import java.util.Random;

public class SimpleClientTestConnectionHandler extends BasicConnectionHandler {

	Connection mClient;
	
	public SimpleClientTestConnectionHandler() {
		super();
	}
	
	public void setClient(Connection c) {
		mClient = c;
	}

	@Override
	public void errorDuringBroadcasting(Throwable t) {

	}

	@Override
	public void connected(String id, String name, Connection c) {

	}

	@Override
	public void connectionClosed(String id, int unexpected) {

	}

	@Override
	public void errorDuringConnection(String id, Throwable t, boolean final_) {

	}

	@Override
	public void messageReceived(String id, String message) {
		System.out.println("ClientTestConnectionHandler.messageReceived(): " + id + ", " + message);
		// If setClient was never called, the NullPointerException from mClient is caught and
		// printed by the catch below.
		if (message.contains(PACKET_REQUEST_ID)) {
			try {
				Random rand = new Random();
			    // The reply is "idtestClient," followed by a random signed long, e.g.
			    // "idtestClient,-42"; a new Random is made for every request.
			    String setClientId = "idtestClient" + "," + rand.nextLong();
				mClient.sendMessage(setClientId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void serviceTerminated() {

	}

	@Override
	public void setConnectionManager(ConnectionManager m) {

	}

}

/*
 * Test handler that logs every callback and answers received messages through the
 * ConnectionManager given by setConnectionManager. A message counter, taken modulo 15, picks which
 * messages trigger a group reply. setConnectionManager must run before any message arrives, and
 * before a close with reason 3, or connectionManager is null and those paths throw a
 * NullPointerException.
 */
package com.veldetor.localnetwork;

import com.veldetor.localnetwork.server.ConnectionManager;

public class ServerTestConnectionHandler extends BasicConnectionHandler {
	
	private ConnectionManager connectionManager;
	/**
	 * Number of messages received so far; it starts at 0 and picks the reply in messageReceived.
	 */
	private int msgCount;
	
	public ServerTestConnectionHandler() {
		super();
	}
	
	@Override
	public void errorDuringBroadcasting(Throwable t) {
		System.out.println("ServerTestConnectionHandler.errorDuringBroadcasting():");
		t.printStackTrace();		
	}

	@Override
	public void connected(String id, String name, Connection c) {
		// %tT formats the millisecond value as an hour:minute:second time of day.
		System.out.println( String.format("%tT", System.currentTimeMillis()) + " ServerTestConnectionHandler.connected():" + id + ", " + name );
	}

	@Override
	public void connectionClosed(String id, int unexpected) {
		if (unexpected == 3) {
			// closed with reason 3 - drop the connection from the manager
			connectionManager.removeConnection(id);
		}
		
		System.out.println("ServerTestConnectionHandler.connectionClosed():" + id + ", " + unexpected);
	}

	@Override
	public void errorDuringConnection(String id, Throwable t, boolean final_) {
		System.out.println("ServerTestConnectionHandler.errorDuringConnection(): " + id);
		t.printStackTrace();
	}

	@Override
	public void messageReceived(String id, String message) {
		System.out.println("ServerTestConnectionHandler.messageReceived(): " + id + ", " + message);
		
		String reply = null;
		// The count before increment decides the reply: counts 2, 4, 9 and 14 (the 3rd, 5th, 10th
		// and 15th messages) send sync, start, lap and stop, and the cycle repeats, e.g. count 17
		// gives 2 again.
		switch (msgCount % 15) {
		case 2:
			reply = "SYNC#8-8-2011#9-9-2011";
			break;
		case 4: 
			reply = COMMAND_START;
			break;
		case 9:
			reply = COMMAND_LAP;
			break;
		case 14:
			reply = COMMAND_STOP;
			break;
		}
		if (reply != null) {
			connectionManager.sendGroupMessage(reply);
			System.out.println("ServerTestConnectionHandler.messageReceived(): sent " + reply);
		}
		
		// Incremented after the switch, so the first message is handled with a count of 0.
		msgCount += 1;
	}

	@Override
	public void serviceTerminated() {
		System.out.println("ServerTestConnectionHandler.serviceTerminated()");
		
	}

	@Override
	public void setConnectionManager(ConnectionManager m) {
		connectionManager = m; 
	}
	
	

}

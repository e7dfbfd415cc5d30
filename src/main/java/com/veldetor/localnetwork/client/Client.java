/*
 * Client side of the local network: it finds servers by running a BroadcastingListener on a new
 * thread and holds one TCP Connection to a server. discoverServers, connect and both
 * findAndConnect forms each call close first, so the fields hold at most one listener and one
 * connection. The listener calls connect back when it hears the named server. The blocking
 * findAndConnect joins the listener thread and reports isConnected.
 */
package com.veldetor.localnetwork.client;

import com.veldetor.localnetwork.Connection;
import com.veldetor.localnetwork.ConnectionHandler;
import com.veldetor.localnetwork.server.Server;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class Client implements Closeable {

	private Connection mConnection;

	private BroadcastingListener mBroadcastingReceiver;

	private String remoteIp;

	private final ConnectionHandler mConnectionHandler;

	private String name;

	private String id;

	public Client(ConnectionHandler handler) {
		this.mConnectionHandler = handler;
	}

	public void discoverServers(ServerListCollector serverList) {
		// close also drops any current connection, so starting discovery disconnects from the
		// server.
		close();

		mBroadcastingReceiver = new BroadcastingListener(this,
				mConnectionHandler, serverList, null);
		new Thread(mBroadcastingReceiver).start();
		if (Server.DEBUG)
			System.out.println("Client: Broadcasting listener started");
	}

	public void cancelDiscovery() {
		if (mBroadcastingReceiver != null) {
			mBroadcastingReceiver.close();
			mBroadcastingReceiver = null;
		}
	}

	public synchronized void sendMessage(String message)
			throws Exception {
		// Throws a NullPointerException before connect or after close, when mConnection is null.
		mConnection.sendMessage(message);
		if (Server.DEBUG)
			System.out.println("Client.sendMessage(): id-" + id
					+ " message-" + message);
	}

	public void connect(String serverAddress) throws UnknownHostException,
			IOException {
		close();
		
		if (Server.DEBUG)
			System.out.println("Client.connect(): " + serverAddress);

		// A failed socket throws to the caller; when called from the listener, the error ends up
		// in errorDuringBroadcasting.
		Socket tcpSocket = new Socket(serverAddress, Server.TCP_PORT);
		this.mConnection = new Connection(tcpSocket, mConnectionHandler);

		// The handler gets the fixed SERVER_ID and the name "Server", not values taken from the
		// announcement.
		mConnectionHandler.connected(Server.SERVER_ID, "Server", mConnection);
		mConnection.start();

		// Set only after the socket opened; getRemoteAddress returns it only while mConnection is
		// held.
		this.remoteIp = serverAddress;

		if (Server.DEBUG)
			System.out.println("Client.connected(): connected to the server @ "
					+ tcpSocket.getRemoteSocketAddress());
	}

	public void findAndConnect(String serverName, ServerListCollector serverList) {
		close();
		
		mBroadcastingReceiver = new BroadcastingListener(this,
				mConnectionHandler, serverList, serverName);
		new Thread(mBroadcastingReceiver).start();
		if (Server.DEBUG)
			System.out.println("Client.findAndConnect(): " + serverName);
	}

	public boolean findAndConnect(String serverName) {
		close();
		
		mBroadcastingReceiver = new BroadcastingListener(this,
				mConnectionHandler, null, serverName);
		Thread t = new Thread(mBroadcastingReceiver);
		t.start();
		// Only an interrupt makes this false. Otherwise the result comes from isConnected, which
		// is false when no matching server was heard before the listener stopped.
		boolean serverFound = true;
		try {
			// Blocks for the listener's whole run, which can last about 10 to 20 s when no server
			// answers.
			t.join();
		} catch (InterruptedException e) {
			System.out.println("Client.findAndConnectSync(): interrupted");
			e.printStackTrace();
			serverFound = false;
		}
		
		if (!serverFound)
			return false;
		
		if (Server.DEBUG)
			System.out.println("Client.findAndConnectSync(): " + serverName);
		
		return isConnected();
	}

	@Override
	public synchronized void close() {
		if (mBroadcastingReceiver != null) {
			mBroadcastingReceiver.close();
			mBroadcastingReceiver = null;
		}
		if (mConnection != null) {
			mConnection.close();

			mConnection = null;
		}
	}

	public boolean isConnected() {
		// True only when a connection exists and its start has taken effect.
		return (mConnection != null) && mConnection.isStarted();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}

	public String getRemoteAddress() {
		// Returns null after close even though remoteIp still holds the old address.
		return (mConnection != null) ? remoteIp : null;
	}

}

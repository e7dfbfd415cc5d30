/*
 * Listens on the multicast group, on its own thread, for server announcements for about TIMEOUT
 * ms. Datagrams containing SERVER_PREFIX are kept once per exact text. With no target name, each
 * new one goes to the collector. With a target name, the first matching one makes the Client
 * connect to the sender and ends the loop. Any exception, including a receive timeout, goes to
 * errorDuringBroadcasting, and close runs afterwards in every case.
 */
package com.veldetor.localnetwork.client;

import com.veldetor.localnetwork.ConnectionHandler;
import com.veldetor.localnetwork.server.Server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

class BroadcastingListener implements Runnable {
	
	private MulticastSocket socket;

	/**
	 * Holds the full announcement texts, so a server that repeats the same announcement counts
	 * once in the final total.
	 */
	private final Set<String> servers = new HashSet<String>(); 
	
	private final ServerListCollector mServerListCollector;
	private final ConnectionHandler mConnectionHandler;
	private final Client mClient;
	private final String mServerName;
	
	public static final int DISCOVERY_TIMEOUT = 10000;

	public static final int TIMEOUT = 10000;
	
	private final InetAddress address;
	
	public BroadcastingListener(Client client, ConnectionHandler handler, ServerListCollector serverListCollector, String server) {
		this.mConnectionHandler = handler;
		this.mServerListCollector = serverListCollector;
		this.mClient = client;
		this.mServerName = server;
		
		try {
			// The checked exception is rethrown unchecked.
			address = InetAddress.getByName(Server.MULTICAST_ADDRESS);
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void run() {
		try {
			socket = new MulticastSocket(Server.UDP_PACKET_PORT);
			// A receive that waits DISCOVERY_TIMEOUT ms throws SocketTimeoutException. The catch
			// reports it as a broadcasting error, so 10 s of silence ends the search through that
			// path.
			socket.setSoTimeout(DISCOVERY_TIMEOUT);
			socket.joinGroup(address);
			
			// A datagram longer than 128 bytes is cut to 128 bytes; the rest is dropped.
			byte[] buf = new byte[128];
			// The deadline is checked only between receives, so a run can last TIMEOUT plus one
			// receive timeout. For example, a packet at 9.9 s followed by silence ends near 19.9
			// s.
			long finishOn = System.currentTimeMillis() + TIMEOUT;
			while (System.currentTimeMillis() < finishOn) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);							
				
				socket.receive(packet);
				// Bytes are decoded with the platform default charset.
				String received = new String( packet.getData(), 0, packet.getLength() );
				if (Server.DEBUG)
					System.out.println("Received: " + received );
				String serverAddress = packet.getAddress().getHostAddress();
				if (Server.DEBUG)
					System.out.println("From: " + serverAddress + " | " + packet.getAddress().getHostName() + ":" + packet.getPort() );

				if (received.contains(Server.SERVER_PREFIX)) {
					// server found
					boolean newServer = this.servers.add(received);
					
					if (mServerName == null) {
						if ((newServer) && (mServerListCollector != null)) {
							mServerListCollector.serverDiscovered(serverAddress, received);
						}
					}
					else {
						// This is a substring match, so a target of "test" also matches an
						// announcement containing "testme".
						if (received.contains(mServerName)) {
							// Client.connect first calls Client.close, which closes this listener
							// while run is still active. So discoveryFinished fires before the
							// serverDiscovered below, and the close in finally then finds socket
							// null and does nothing.
							mClient.connect(serverAddress);
							
							if (mServerListCollector != null) {
								mServerListCollector.serverDiscovered(serverAddress, received);
							}
							
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			mConnectionHandler.errorDuringBroadcasting(e);
		} finally {
			// Safe to reach twice because close clears socket and checks it under synchronization.
			close();
		}
	}

	
	/**
	 * discoveryFinished fires only if run got as far as creating the socket, and once: the closed
	 * socket is dropped. The count is the number of distinct announcements.
	 */
	public synchronized void close() {
		if (socket != null) {			
			try {
				socket.leaveGroup(address);
			} catch (IOException e) {}
			
			socket.close();
			socket = null;
			
			if (mServerListCollector != null) {
				mServerListCollector.discoveryFinished(servers.size());
			}
		}

	}
}

/*
 * Test handler for the client side that logs every callback and answers two kinds of server
 * packet. A packet containing PACKET_REQUEST_ID gets a reply with the client's name and id, and
 * also starts a thread that sends a random test data packet every 500 ms. A packet containing a
 * sync command starts a file upload thread and replies with a sync acknowledgement. setClient must
 * be called before any message arrives, because both paths use mClient.
 */
package com.veldetor.localnetwork;

import com.veldetor.localnetwork.client.Client;
import com.veldetor.localnetwork.server.ConnectionManager;

import java.io.IOException;
import java.util.Random;

public class ClientTestConnectionHandler extends BasicConnectionHandler {

	/**
	 * Each entry has 13 comma-separated fields after the "data" header, and the sender appends a
	 * counter as the 14th. That matches the 14 fields PacketParser.parsePacket reads: time 570,
	 * total time 61571, and so on, with the counter parsed as heart rate.
	 */
	private static final String[] TEST_PACKETS = new String[] {
			"data570,61571,1.585,342.234,20.01,-0.562,95,280.3,12,55.70562055,37.77715874,165.2,101",
			"data5803,75400,1.909,456.32,21.787,-0.515,95,300.9,8,55.70562055,37.77715874,165.2,2" };

	Client mClient;

	@Override
	public void errorDuringBroadcasting(Throwable e) {
		System.out.println("ClientTestConnectionHandler.errorDuringBroadcasting():");
		e.printStackTrace();
	}

	@Override
	public void connected(String serverId, String serverName, Connection conn) {
		System.out.println("ClientTestConnectionHandler.connected():" + serverId + ", " + serverName);
	}

	@Override
	public void connectionClosed(String serverId, int reason) {
		System.out.println("ClientTestConnectionHandler.connectionClosed():" + serverId + ", " + reason);
	}

	@Override
	public void errorDuringConnection(String serverId, Throwable e, boolean error) {
		System.out.println("ClientTestConnectionHandler.errorDuringConnection(): " + serverId);
		e.printStackTrace();
	}

	@Override
	public void messageReceived(String serverId, String packet) {
		System.out.println("ClientTestConnectionHandler.messageReceived(): " + serverId + ", , name " + mClient.getName() + " message " + packet);
			
		// Matching uses contains, not equality, so any packet whose text includes "id" triggers
		// the reply and a new sender thread. Each such packet adds another thread.
		if(packet.contains(PACKET_REQUEST_ID)){
			try {
				mClient.sendMessage(PACKET_REQUEST_ID + mClient.getName() + "," + mClient.getId());
			} catch (Exception e1) {
				e1.printStackTrace();
			} 
			// send test traffic
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Random r = new Random();
					int count = 0;
					while( true ){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						try {
							// The counter increases by one per send. The loop ends only when
							// sendMessage throws, for example once the connection is closed and
							// Connection.sendMessage raises IllegalStateException.
							mClient.sendMessage(TEST_PACKETS[ r.nextInt(TEST_PACKETS.length) ] + "," + (count++) );
						} catch (Exception e) {
							e.printStackTrace();
							break;
						} 
					}
				}
			}).start();
		}
		
		// COMMAND_SYNC is a substring of COMMAND_SYNC_LAST, so the first check alone already
		// matches both. Both get the same upload and the same "SYNC#8" reply.
		if(packet.contains(COMMAND_SYNC) || packet.contains(COMMAND_SYNC_LAST)){
			System.out.println(" ***************** SYNC to run name " + mClient.getName());
			// Start new task with data sync
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						FtpTestClient.sendFile(mClient.getName());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
			// send response
			try {
				mClient.sendMessage(COMMAND_SYNC + "#8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setClient(Client client) {
		this.mClient = client;
	}

	@Override
	public void serviceTerminated() {
		System.out.println("ClientTestConnectionHandler.serviceTerminated()");
	}

	@Override
	public void setConnectionManager(ConnectionManager connMng) {
	}

}

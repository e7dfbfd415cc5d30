/*
 * Test handler that logs callbacks and, on a packet containing PACKET_REQUEST_ID, replies with the
 * client's name and id. After that it sends nothing further: the thread it starts only sleeps in a
 * loop. It relies on setClient having been called before messages arrive. Its log lines carry the
 * ClientTestConnectionHandler prefix.
 */
package com.veldetor.localnetwork;

import com.veldetor.localnetwork.client.Client;
import com.veldetor.localnetwork.server.ConnectionManager;

import java.util.Random;

public class ClientTestConnectionHandlerWithoutSend extends BasicConnectionHandler {

	private static final String[] TEST_PACKETS = new String[] {
			"data570,4857,1.585,342.234,10.01,-0.562,73,0,0.0,55.70562055,37.77715874,165.2,1",
			"data5803,5324,1.909,456.32,11.787,-0.515,73,0,0.0,55.70562055,37.77715874,165.2,2" };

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
		System.out.println("ClientTestConnectionHandler.messageReceived(): " + serverId + ", " + packet);
			
		// The check uses contains, so any packet with "id" in its text triggers the reply, and
		// each such packet starts one more sleeping thread.
		if(packet.contains(PACKET_REQUEST_ID)){
			try {
				mClient.sendMessage(PACKET_REQUEST_ID + mClient.getName() + "," + mClient.getId());
			} catch (Exception e1) {
				e1.printStackTrace();
			} 
			// idle background thread, sends nothing
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Random r = new Random();
					// The loop has no exit. An interrupt is printed and the thread goes back to
					// sleep.
					while( true ){
						try {
							Thread.sleep(50000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
					}
				}
			}).start();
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

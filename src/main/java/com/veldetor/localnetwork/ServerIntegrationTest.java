/*
 * Runs a server under the test id "testme" with the logging handler, broadcasts, waits ten hours,
 * then closes the server and exits.
 */
package com.veldetor.localnetwork;

import com.veldetor.localnetwork.server.Server;

public class ServerIntegrationTest {

	public static void main(String[] args) {
		Server.SERVER_ID = Server.SERVER_PREFIX + "testme";
		BasicConnectionHandler handler = new ServerTestConnectionHandler();
		Server server = new Server(handler);
		handler.setServer(server);

		server.startBroadcasting();
		
		try {
			// 10*3600*1000 is 36,000,000 ms, which still fits in an int.
			Thread.sleep(10*3600*1000);
			System.out.println("Shutting down after full cycle");
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			server.close();
			System.exit(0);
		}
	}

}

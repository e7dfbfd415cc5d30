/*
 * Starts a server with the logging test handler without broadcasting, keeps it up for 120000 ms
 * (two minutes), then closes it.
 */
package com.veldetor.localnetwork;

import com.veldetor.localnetwork.server.Server;

public class SimpleServerTest {

	public static void main(String[] args) {
		BasicConnectionHandler handler = new ServerTestConnectionHandler();
		Server server = new Server(handler);
		handler.setServer(server);
		
		try {
			Thread.sleep(120000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			server.close();
		}
	}

}

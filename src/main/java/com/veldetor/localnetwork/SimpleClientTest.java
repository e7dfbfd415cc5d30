/*
 * Opens a TCP socket to a server on localhost, wraps it in a Connection with a handler that
 * answers id requests, and starts it. It then sends three test messages spaced by short sleeps.
 */
package com.veldetor.localnetwork;

import com.veldetor.localnetwork.server.Server;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class SimpleClientTest {

	public static void main(String[] args) throws InterruptedException, IOException {
		SimpleClientTestConnectionHandler mConnectionHandler = new SimpleClientTestConnectionHandler();
		Socket socket = null;
		try {
			// If this throws, the error is only printed and socket stays null when it is passed to
			// Connection below.
			socket = new Socket("localhost", Server.TCP_PORT );
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Connection mConnection = new Connection(socket, mConnectionHandler);
		mConnectionHandler.setClient(mConnection);
		
		// The handler is told of the connection before start, the same order Client.connect uses.
		mConnectionHandler.connected( Server.SERVER_ID, "Server", mConnection );
		mConnection.start();
				
		Thread.sleep(300);
		mConnection.sendMessage("testmessage");
		Thread.sleep(100);
		mConnection.sendMessage("testmessage1");
		Thread.sleep(100);
		mConnection.sendMessage("testmessage2");		

		if (Server.DEBUG)
			System.out.println("Client.connected(): connected to the server @ "
					+ socket.getRemoteSocketAddress());
	

	}

}

/*
 * Runnable client check. It names the client from args[0] and args[1], or from random numbers when
 * they are missing. It then starts server discovery, and on the first server found it cancels
 * discovery and connects. ClientTestConnectionHandler takes over once the connection exists.
 * setClient runs before discovery starts, so the handler already has the client when messages
 * arrive.
 */
package com.veldetor.localnetwork;

import com.veldetor.localnetwork.client.Client;
import com.veldetor.localnetwork.client.ServerListCollector;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Random;

public class ClientIntegrationTest {

	public static void main(String[] args) {
		final ClientTestConnectionHandler clientHandler = new ClientTestConnectionHandler();
		final Client client = new Client(clientHandler);
		if (args != null && args.length >= 1) {
			client.setName(args[0]);
		} else {
			// Random.nextInt can be negative, so a generated name may look like "n-42".
			client.setName("n" + new Random().nextInt());
		}
		if (args != null && args.length >= 2) {
			client.setId(args[1]);
		} else {
			client.setId("i-" + new Random().nextInt());
		}
		clientHandler.setClient(client);

		// discover server
		client.discoverServers(new ServerListCollector() {
			@Override
			public void serverDiscovered(String address, String serverId) {
				System.out.println("Server discovered! " + serverId + "@" + address);
				// Discovery is cancelled before connecting, so later servers trigger no further
				// connects.
				client.cancelDiscovery();

				try {
					client.connect(address);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void discoveryFinished(int servers) {
				System.out.println("Server discovery finished. Found: " + servers);
			}
		});
	}
}

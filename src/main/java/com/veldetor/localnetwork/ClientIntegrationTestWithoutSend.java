/*
 * Same discovery-and-connect flow as ClientIntegrationTest, but it always uses random name and id
 * values and pairs the client with ClientTestConnectionHandlerWithoutSend. That handler answers
 * the id request and then sends no traffic. Connect failures are only printed.
 */
package com.veldetor.localnetwork;

import com.veldetor.localnetwork.client.Client;
import com.veldetor.localnetwork.client.ServerListCollector;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Random;

public class ClientIntegrationTestWithoutSend {
	public static void main(String[] args) {
		final ClientTestConnectionHandlerWithoutSend clientHandler = new ClientTestConnectionHandlerWithoutSend();
		final Client client = new Client(clientHandler);
		client.setName("n" + new Random().nextInt());
		client.setId("i" + new Random().nextInt());
		clientHandler.setClient(client);

		// discover server
		client.discoverServers(new ServerListCollector() {
			@Override
			public void serverDiscovered(String address, String serverId) {
				System.out.println("Server discovered! " + serverId + "@" + address);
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

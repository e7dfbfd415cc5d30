/*
 * Callback through which a BroadcastingListener reports each discovered server and the final count
 * of distinct announcements.
 */
package com.veldetor.localnetwork.client;

public interface ServerListCollector {

	void serverDiscovered(String serverAddress, String string);

	void discoveryFinished(int serverCount);

}

/*
 * Base class that gives ConnectionHandler implementations an empty setServer.
 */
package com.veldetor.localnetwork;

import com.veldetor.localnetwork.server.Server;

public abstract class BasicConnectionHandler implements ConnectionHandler {

	public void setServer(Server server) {
	}
}

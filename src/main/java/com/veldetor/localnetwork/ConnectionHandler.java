/*
 * Callback contract between connections and their owner, plus the shared protocol strings.
 * Interface constants are implicitly public, static and final. The close reasons are what
 * connectionClosed receives, and the command and packet prefixes are matched against incoming
 * text. The boolean in errorDuringConnection is whatever started flag the connection held when it
 * failed.
 */
package com.veldetor.localnetwork;

import com.veldetor.localnetwork.server.ConnectionManager;

public interface ConnectionHandler {

	static final int CONNECTION_CLOSE_REASON_CLIENT_INITIATED = 1;
	static final int CONNECTION_CLOSE_REASON_SERVER_INITIATED = 2;
	static final int CONNECTION_CLOSE_REASON_ERROR = 3;
	static final int CONNECTION_CLOSED = 4;
	
	static final String COMMAND_SYNC = "SYNC";
	static final String COMMAND_SYNC_LAST = "SYNC_LAST";
	static final String COMMAND_START = "START";
	static final String COMMAND_STOP = "STOP";
	static final String COMMAND_RESET = "RESET";
	static final String COMMAND_LAP = "LAP";
	static final String COMMAND_COMMENT = "COMMENT";
	static final String PACKET_REQUEST_ID = "id";
	static final String PACKET_HEADER_DATA = "data";

	void connected(String serverId, String serverName, Connection conn);

	void connectionClosed(String serverId, int reason);

	void errorDuringBroadcasting(Throwable t);

	void errorDuringConnection(String serverId, Throwable t, boolean error);

	void messageReceived(String serverId, String message);

	void setConnectionManager(ConnectionManager connMng);
	
	void serviceTerminated();
}

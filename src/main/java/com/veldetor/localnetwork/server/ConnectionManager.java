/*
 * Keeps the live server connections in a concurrent map keyed by client id. The listener thread
 * adds to it while other threads send to, remove or close connections. A connection added under an
 * id that is already present closes the old connection and replaces it. Messages go to one id or
 * to every connection. close and purgeAllConnections both close every connection and empty the
 * map. The constructor ignores its handler.
 */
package com.veldetor.localnetwork.server;

import com.veldetor.localnetwork.Connection;
import com.veldetor.localnetwork.ConnectionHandler;

import java.io.Closeable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionManager implements Closeable {
    private Map<String, ServerConnection> serverConnections = new ConcurrentHashMap<String, ServerConnection>();

    public ConnectionManager(ConnectionHandler connectionHandler) {
    }

    public void addConnection(ServerConnection serverConnection) {
        String key = serverConnection.getConnectionId();
        // A client that reconnects with the same id, say "42", first has its old "42" connection
        // closed, then the new one takes the key. The two clients can have different names.
        if (serverConnections.containsKey(key)) {
            if (Server.DEBUG) {
                System.out.println("ConnectionManager.addConnection(): there is already such client " + serverConnections.get(key).getClientName() + "|" + key + " replacing with " + serverConnection.getClientName());
            }
            serverConnections.get(key).close();
        }
        // The key is read again from the connection. Like ConcurrentHashMap.containsKey above, put
        // throws NullPointerException for a null id.
        serverConnections.put(serverConnection.getConnectionId(), serverConnection);

        if (Server.DEBUG) {
            System.out.println("ConnectionManager.addConnection(): connection added, currenty there are " + serverConnections.size() + " connections: \n" + serverConnections.keySet());
        }
    }

    public void removeConnection(String clientId) {
        // The connection is closed before it is interrupted, and it stays in the map until both
        // calls return.
        if (serverConnections.get(clientId) != null) {
            serverConnections.get(clientId).close();
            serverConnections.get(clientId).interrupt();
        }
        // Removing an unknown id changes nothing.
        serverConnections.remove(clientId);

        if (Server.DEBUG) {
            System.out.println("ConnectionManager.removeConnection(): connection removed, currenty there are " + serverConnections.size() + " connections: \n" + serverConnections.keySet());
        }
    }

    public void sendMessage(String clientId, String message) {
        Connection clientConnection = serverConnections.get(clientId);

        if (clientConnection == null) {
            // Unknown ids fail loudly here, whereas getConnection returns null for them.
            throw new NoSuchElementException("ServerConnection clientId=" + clientId + " is not found");
        }

        clientConnection.sendMessage(message);
    }

    public void sendGroupMessage(String message) {
        // ConcurrentHashMap iteration does not throw on concurrent changes. A connection added or
        // removed during the loop may or may not receive the message.
        for (Connection c : serverConnections.values()) {
            c.sendMessage(message);
        }
    }

    public void purgeAllConnections() {
        close();
        serverConnections.clear();
    }

    public void setPriorityToConnections(int priority) {
        // Every connection present during the loop gets the same priority.
        for (Connection c : serverConnections.values()) {
            c.setPriority(priority);
        }
    }


    @Override
    public void close() {
        // Each connection is closed before the map is emptied, so no entry is dropped without
        // being closed.
        for (Connection c : serverConnections.values()) {
            c.close();
        }
        serverConnections.clear();

        if (Server.DEBUG) {
            System.out.println("____________cONNECTIONmANAGER after clear " + serverConnections.size());
        }
    }

    public ServerConnection getConnection(String id) {
        if (Server.DEBUG) {
            System.out.println("///////////////////// size" + serverConnections.size());
        }
        // Returns null when no connection has this id.
        return serverConnections.get(id);
    }
}

/*
 * Accepts TCP clients on Server.TCP_PORT in a loop that runs on its own thread. For each socket it
 * builds a ServerConnection, runs the id handshake, starts the connection and registers it with
 * the ConnectionManager. A failure while setting up one client closes only that client. An
 * IOException from the server socket itself ends the loop, notifies the handler that the service
 * terminated, and closes the listener. This includes the exception that accept throws when close()
 * shuts the socket from another thread.
 */
package com.veldetor.localnetwork.server;

import com.veldetor.localnetwork.ConnectionHandler;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Server socket listener. Runs in separate thread.
 * Creates a {@link ServerConnection} when a client connects and adds it to the {@link ConnectionManager}
 */
public class ConnectionListener implements Closeable, Runnable {
    private ServerSocket mServerSocket = null;
    private ConnectionManager mConnectionManager;
    private boolean started;
    private ConnectionHandler mConnectionHandler;

    public ConnectionListener(ConnectionManager connectionManager, ConnectionHandler connectionHandler) {
        mConnectionManager = connectionManager;
        mConnectionHandler = connectionHandler;
    }

    @Override
    public void run() {
        // The flag is set at the top of run, and close() clears it to end the loop after the
        // current accept.
        started = true;
        try {
            // The port is read when this thread runs, so later changes to Server.TCP_PORT do not
            // affect a listener that is already running.
            mServerSocket = new ServerSocket(Server.TCP_PORT);
            while (started) {
                Socket socket = mServerSocket.accept();
                // A client whose connection can't be set up is dropped; the others are still accepted.
                ServerConnection serverConnection = null;
                try {
                    serverConnection = new ServerConnection(socket, mConnectionHandler, mConnectionManager);
                    // The handshake comes before start and before registration, because the map
                    // key is the id the handshake reads. After a handshake timeout the id stays
                    // null, and the ConcurrentHashMap lookup in addConnection throws
                    // NullPointerException. The catch below then closes this client.
                    serverConnection.requestConnectionId();
                    serverConnection.start();
                    mConnectionManager.addConnection(serverConnection);
                    if (Server.DEBUG) {
                        System.out.println("$$$$$connectionListener added connection " + serverConnection.getConnectionId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A connection that was already built is closed through its own close(). If
                    // construction itself failed, only the raw socket is closed.
                    if (serverConnection != null) {
                        serverConnection.close();
                    } else {
                        try {
                            socket.close();
                        } catch (IOException ce) { }
                    }
                }
            }
        } catch (IOException ioe) {
            System.out.println("IOException on socket listen: " + ioe);
            mConnectionHandler.serviceTerminated();
        } finally {
            // This runs on every exit from the loop, so the server socket is released even after
            // an error.
            close();
        }
    }

    public void close() {
        started = false;

        if (mServerSocket != null) {
            try {
                // Closing the socket makes a blocked accept on the listener thread throw, which
                // ends run.
                mServerSocket.close();
            } catch (IOException e) { }
            mServerSocket = null;
        }
    }
}

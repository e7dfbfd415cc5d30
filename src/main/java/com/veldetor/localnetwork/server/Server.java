/*
 * Sets up the local network server. The constructor creates the ConnectionManager, gives it to the
 * handler and starts the ConnectionListener on its own thread, so clients can connect as soon as
 * the object exists. UDP discovery broadcasting is separate and is started and stopped on demand.
 * close stops broadcasting, closes every connection, closes the listener, reports termination and
 * interrupts the listener thread. The static fields give ports and identifiers; TCP_PORT,
 * SERVER_ID and SERVER_PREFIX can be changed.
 */
package com.veldetor.localnetwork.server;

import com.veldetor.localnetwork.ConnectionHandler;

import java.io.Closeable;

import somo.common.ApplConfig;

/**
 * Server component.
 * Allows to connect clients and handle messages via {@link com.veldetor.localnetwork.ConnectionHandler}
 */
public class Server implements Closeable {
    protected UDPBroadcaster mUDPBroadcaster;
    protected ConnectionManager mConnectionManager;
    protected ConnectionListener mConnectionListener;
    private ConnectionHandler mHandler;
    
    /** The discovery group; the system property "localnetwork.group" sets another. */
    public static final String MULTICAST_ADDRESS = System.getProperty("localnetwork.group", "230.0.0.1");
    public static final int UDP_PORT = 4445;
    public static final int UDP_PACKET_PORT = 4446;
    public static final boolean DEBUG = ApplConfig.DEBUG;
    /**
     * The listener reads this value when its thread creates the server socket. A new port must be
     * set before a Server is constructed to take effect.
     */
    public static int TCP_PORT = 4321;
    public static String SERVER_ID = "";
    public static String SERVER_PREFIX = "VC_COACH_";
    public static final int FTP_SYNC_PORT = 5551;

    
    protected Thread udpBroadcasterThread;
    protected Thread connectionListenerThread;
    
    /**
     * This constructor leaves the handler, manager and listener unset. The protected fields let a
     * subclass supply them before any method that uses them is called.
     */
    public Server() {
        
    }


    public Server(ConnectionHandler connectionHandler) {
        this.mHandler = connectionHandler;

        mConnectionManager = new ConnectionManager(mHandler);
        // The handler gets the manager before the listener thread starts, so the manager is
        // already in place when the first client's connected callback arrives.
        mHandler.setConnectionManager(mConnectionManager);
        mConnectionListener = new ConnectionListener(mConnectionManager, mHandler);
        connectionListenerThread = new Thread(mConnectionListener);
        connectionListenerThread.start();
    }

    public void startBroadcasting() {
        // The handler comes through getConnectionHandler, so a subclass that overrides it also
        // controls what the broadcaster uses.
        mUDPBroadcaster = new UDPBroadcaster(getConnectionHandler());
        udpBroadcasterThread = new Thread(mUDPBroadcaster);
        udpBroadcasterThread.start();

        if (DEBUG) {
            System.out.println("Server.startBroadcasting(): started " + SERVER_ID);
        }
    }

    public void stopBroadcasting() {
        if (mUDPBroadcaster != null) {
            // The broadcaster is closed before its thread is interrupted. Both references are then
            // cleared, so calling this again or before any start does nothing.
            mUDPBroadcaster.close();
            mUDPBroadcaster = null;
        }

        if (udpBroadcasterThread != null) {
            udpBroadcasterThread.interrupt();
            udpBroadcasterThread = null;
        }
    }


    /**
     * An unknown client id throws NoSuchElementException from the manager.
     */
    public void sendMessage(String clientId, String message) {
        mConnectionManager.sendMessage(clientId, message);
    }

    public void sendGroupMessage(String message) {
        mConnectionManager.sendGroupMessage(message);
    }

    public void closeConnection(String id) {
        mConnectionManager.removeConnection(id);
    }

    public void close() {
        stopBroadcasting();
        // Broadcasting stops first so no more discovery packets go out. Connections are closed
        // next, then the listener socket, and only then is termination reported to the handler.
        mConnectionManager.close();
        mConnectionListener.close();
        getConnectionHandler().serviceTerminated();
        if (connectionListenerThread != null) {
            // The interrupt comes after the listener socket is closed, which is what unblocks
            // accept. The thread is cleared so a second close does not interrupt it again.
            connectionListenerThread.interrupt();
            connectionListenerThread = null;
        }
    }

    public void setPriorityToConnections(int priority) {
        mConnectionManager.setPriorityToConnections(priority);
    }

    protected ConnectionHandler getConnectionHandler() {
        return mHandler;
    }

}

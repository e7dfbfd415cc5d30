/*
 * Server side of one client connection. A handshake learns the client's name and id, and
 * afterwards messages, errors and the finish event are passed to the ConnectionHandler tagged with
 * that id. requestConnectionId writes the request packet and then reads lines on a separate
 * executor until one contains the packet marker, waiting at most 1000 ms. On success it calls the
 * handler's connected. On timeout it clears started and leaves the id null.
 */
package com.veldetor.localnetwork.server;

import com.veldetor.localnetwork.Connection;
import com.veldetor.localnetwork.ConnectionHandler;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class is intended to be used on server side to interact with a
 * client
 */
class ServerConnection extends Connection {
    /**
     * The id is null until the handshake succeeds. ConnectionManager uses it as the map key.
     */
    protected String mClientId;
    private String mClientName;
    
    private int count = 0;
    protected ConnectionManager mConnectionManager;

     ServerConnection(Socket socket, ConnectionHandler handler, ConnectionManager mConnectionManager) throws IOException {
        super(socket, handler);
        this.mConnectionManager = mConnectionManager;
    }

    public String getClientName() {
        return mClientName;
    }

    @Override
    protected void requestConnectionId() throws Exception {
        // The request goes out as its own line and is flushed so the client receives it before the
        // read starts.
        mWriter.write(ConnectionHandler.PACKET_REQUEST_ID);
        mWriter.newLine();
        mWriter.flush();

        // Wait for id message from client.
        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Future<String> future = executor.submit(new Callable<String>() {
            
            @Override
            public String call() throws Exception {
                boolean idReceived = false;
                String clientName = null;
                while (!idReceived) {
                    // At end of stream readLine returns null, the next call throws
                    // NullPointerException, and get rethrows it wrapped in ExecutionException.
                    String line = mReader.readLine();
                    if (Server.DEBUG) {
                        System.out.println("ServerConnection.requestConnectionId(): '" + line + "'");
                    } 
                    if (line.contains(ConnectionHandler.PACKET_REQUEST_ID)) {
                        // The name is the text after the marker up to the first comma, and the id
                        // is everything after that comma. With a marker written as <REQ>, the line
                        // "<REQ>Alice,42" gives the name "Alice" and the id "42". A line with no
                        // comma, or with a comma before the marker, throws
                        // StringIndexOutOfBoundsException.
                        clientName = line.substring(line.indexOf(ConnectionHandler.PACKET_REQUEST_ID) + ConnectionHandler.PACKET_REQUEST_ID.length(), line.indexOf(","));
                        mClientId = line.substring(line.indexOf(",") + 1, line.length());
                        idReceived = true;
                    }
                    if (Server.DEBUG) {
                        System.out.println("^^^^^^^ServerConnection.requestConnectionId() client name is " + clientName + " mclinetId=" + mClientId);
                    }
                }
                return clientName;
            }
        });

        try {
            // Only a timeout is handled here. An ExecutionException or InterruptedException leaves
            // this method for the caller.
            mClientName = future.get(1000, TimeUnit.MILLISECONDS);
            if (Server.DEBUG) {
                System.out.println("ServerConnection.requestConnectionId() client id is " + mClientId + " count " + count++);
            }
            mConnectionHandler.connected(mClientId, mClientName, this);
        } catch (TimeoutException e) {
            if (Server.DEBUG) {
                System.out.println("ServerConnection.requestConnectionId() hasn't been received");
            }
            // Clearing started makes a later finish report reason 4, and errors report false as
            // their started flag.
            started = false;
        } finally {
            // shutdown does not interrupt a task that is still running. After a timeout, the
            // reading thread stays blocked until a line arrives or the stream ends.
            executor.shutdown();
        }
    }

    @Override
    protected void notifyMessageReceived(String message) {
        mConnectionHandler.messageReceived(mClientId, message);
    }

    @Override
    protected void notifyError(Throwable e) {
        mConnectionHandler.errorDuringConnection(mClientId, e, started);
    }

    @Override
    protected void notifyFinished() {
        // Reason 3 means the connection was still marked started when it finished, and reason 4
        // means it was not. A handshake that timed out gives 4.
        int closeReason = started ? 3 : 4;
        mConnectionHandler.connectionClosed(mClientId, closeReason);
    }

    @Override
    public void close() {
        super.close();
    }

    public String getConnectionId() {
        return mClientId;
    }
}

/*
 * Announces the server on the local network by sending SERVER_ID to the multicast group every
 * BROADCASTING_PERIOD ms from the thread that runs run(). close, from any thread, clears started
 * and closes the socket; the loop ends at its next check.
 */
package com.veldetor.localnetwork.server;

import com.veldetor.localnetwork.ConnectionHandler;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

class UDPBroadcaster implements Runnable, Closeable {

    /**
     * volatile so a close from another thread is seen by the running loop.
     */
    private volatile boolean started;
    private DatagramSocket mSocket;
    private ConnectionHandler mConnectionHandler;
    private static final int BROADCASTING_PERIOD = 2000;

    public UDPBroadcaster(ConnectionHandler connectionHandler) {
        mConnectionHandler = connectionHandler;
    }

    @Override
    public void run() {
        started = true;

        try {
            mSocket = new DatagramSocket(Server.UDP_PACKET_PORT);
        } catch (SocketException ex) {
            mConnectionHandler.errorDuringBroadcasting(ex);
            return;
        }

        while (started) {
            try {
                byte[] buf = Server.SERVER_ID.getBytes();

                InetAddress group = InetAddress.getByName(Server.MULTICAST_ADDRESS);
                DatagramPacket packet = new DatagramPacket(buf, buf.length, group, Server.UDP_PACKET_PORT);
                mSocket.send(packet);
                
                try {
                    Thread.sleep(BROADCASTING_PERIOD);
                } catch (InterruptedException _e) {  }
                
            } catch (IOException e) {
                mConnectionHandler.errorDuringBroadcasting(e);
                // After a send error the loop ends, since close clears started, so the handler
                // hears of it once.
                close();
            }
        }
    }

    @Override
    public void close() {
        started = false;

        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }
}

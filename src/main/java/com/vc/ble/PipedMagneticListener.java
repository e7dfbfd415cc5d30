/*
 * Relays magnetometer and accelerometer packets to an XYStreamListener through an internal pipe.
 * onStart starts two threads: a looper thread that reorders each packet's bytes into the pipe, and
 * a reader that passes the pipe's input end to readStream. onStop posts a message that writes the
 * flow-end marker, closes the output end and quits the looper, so all writing happens on the
 * looper thread.
 */
package com.vc.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.veldetor.util.ByteUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import somo.common.Protocol;
import somo.common.data.sensor.XYStreamListener;

public class PipedMagneticListener implements Closeable, AngleListener,
        Runnable {
    private final String TAG = "PipedMagneticListener";
    private final PipedInputStream mPipedInput;
    private final PipedOutputStream mPipedOutput;
    private final XYStreamListener mStreamListener;
    private Handler mHandler;

    public PipedMagneticListener(XYStreamListener streamListener)
            throws IOException {
        mStreamListener = streamListener;
        mPipedInput = new PipedInputStream();
        mPipedOutput = new PipedOutputStream(mPipedInput);
    }

    @Override
    public void onAngleInput(final byte[] buffer) {
        // Packets that arrive before the looper thread has created its handler, or after onStop,
        // are dropped.
        if (mHandler != null)
            mHandler.obtainMessage(1, buffer).sendToTarget();
    }

    @Override
    public void onStart() {
        new Thread(this).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mStreamListener.readStream(mPipedInput);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onStop() {
        if (mHandler != null)
            mHandler.obtainMessage(2).sendToTarget();
        // Cleared right after posting so that later packets are ignored; the looper still handles
        // the quit message already queued.
        mHandler = null;
    }

    @Override
    public void close() throws IOException {
        mPipedOutput.close();

    }

    @Override
    public void run() {
        Looper.prepare();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:

                    byte[] buffer = (byte[]) msg.obj;
                    try {
                        // Decoded only for the log line: bytes 0-5 are x, y and z, and bytes 10-15
                        // are acceleration.
                        int x = ByteUtil.toShort(buffer, 0);
                        int y = ByteUtil.toShort(buffer, 2);
                        int z = ByteUtil.toShort(buffer, 4);
                        int index = ByteUtil.toShort((byte) 0, buffer[7]);
                        int aX = ByteUtil.toShort(buffer, 10);
                        int aY = ByteUtil.toShort(buffer, 12);
                        int aZ = ByteUtil.toShort(buffer, 14);
                        Log.v(TAG, "MAGNET:\t " + x + "\t" + y + "\t" + z
                                + "\t" + index + aX + "\t" + aY + "\t" + aZ);

                        // swap the byte order of each value; byte 7 is passed as is
                        mPipedOutput.write(new byte[] { buffer[1], buffer[0],
                                buffer[3], buffer[2], buffer[5], buffer[4],
                                buffer[7], buffer[11], buffer[10], buffer[13],
                                buffer[12], buffer[15], buffer[14] }
                        );
                        // Flushing each packet lets the reader thread, waiting in readStream, see
                        // it without delay.
                        mPipedOutput.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        // Written before closing, so the reader gets the end marker ahead of the
                        // end of the stream.
                        mPipedOutput.write(Protocol.PACKET_FLOW_END);
                        mPipedOutput.flush();

                        close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Runs even when writing the end marker failed, so the thread still exits.
                    Looper.myLooper().quit();
                    break;
                default:
                    break;
                }
            }
        };
        Looper.loop();
    }

}

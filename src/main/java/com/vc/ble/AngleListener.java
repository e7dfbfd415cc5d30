/*
 * Callback contract for receiving angle data, with start and stop hooks.
 */
package com.vc.ble;

/**
 * Angle input listener
 */
public interface AngleListener {
    int MESSAGE_DATA_RECEIVED = 1;
    int MESSAGE_CLOSE_LISTENER = 2;

    void onStart();
    void onStop();
    void onAngleInput(byte[] data);
}

/*
 * Wraps a scanned BluetoothDevice with its name, signal strength and three flags. Two wrappers are
 * equal when their devices report the same address, and AddressComparator lets a bare address
 * string equal such a wrapper.
 */
package com.vc.ble.scanner;

import android.bluetooth.BluetoothDevice;

public class ExtendedBluetoothDevice {

    public BluetoothDevice device;
    public String name;
    public int rssi;
    public boolean isBonded;
    public boolean isCsc;
    public boolean isRev;

    public ExtendedBluetoothDevice(BluetoothDevice device, String name, int rssi, boolean isBonded, boolean isCsc, boolean isRev) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.isBonded = isBonded;
        this.isCsc = isCsc;
        this.isRev = isRev;
    }

    /**
     * Matches by device address alone, so name, rssi and flags do not take part. Both devices must
     * be non-null; other types fall back to identity.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof ExtendedBluetoothDevice){
            ExtendedBluetoothDevice that = (ExtendedBluetoothDevice)o;
            return device.getAddress().equals(that.device.getAddress());
        }
        return super.equals(o);
    }

    public static class AddressComparator {
        public String address;

        /**
         * Equal to any ExtendedBluetoothDevice whose device address matches this address, which
         * must be non-null. Otherwise this falls back to identity.
         */
        @Override
        public boolean equals(Object o) {
            if(o instanceof ExtendedBluetoothDevice){
                ExtendedBluetoothDevice that = (ExtendedBluetoothDevice)o;
                return address.equals(that.device.getAddress());
            }
            return super.equals(o);
        }
    }
}

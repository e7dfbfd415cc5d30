/*
 * Empty interface in the BLE sensor package; it declares no members.
 */
package somo.android.sensor.ble;

public interface Profiles {
}

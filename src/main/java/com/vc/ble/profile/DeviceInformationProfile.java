/*
 * Maps Device Information Service characteristic UUIDs to readable names, giving "unknown" for any
 * other UUID.
 */
package com.vc.ble.profile;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

public class DeviceInformationProfile {

    /* DIS Characteristics. */
    public final static UUID DIS_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");

    public final static UUID DIS_HARDWARE = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb"); /* 0x2A27 */
    public final static UUID DIS_MANUFACTURER = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb"); /* 0x2A29 */
    public final static UUID DIS_MODEL = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb"); /* 0x2A24 */
    public final static UUID DIS_SERIAL = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb"); /* 0x2A25 */
    public final static UUID DIS_SOFTWARE = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb"); /* 0x2A28 */
    public final static UUID DIS_FIRMWARE = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"); /* 0x2A26 */
    public final static UUID DIS_SYSTEM = UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb"); /* 0x2A23 */

    /**
     * Its LinkedHashMap keeps the order of the puts below when iterated; it is filled once in the
     * static block and only read afterwards.
     */
    private static HashMap<UUID, String> attributes = new LinkedHashMap<UUID, String>();

    static {
        attributes.put(DIS_MANUFACTURER, "Manufacturer Name");
        attributes.put(DIS_SERIAL, "Serial Number");
        attributes.put(DIS_MODEL, "Model Number");
        attributes.put(DIS_HARDWARE, "Hardware Revision");
        attributes.put(DIS_FIRMWARE, "Firmware Revision");
        attributes.put(DIS_SOFTWARE, "Software Revision");
        attributes.put(DIS_SYSTEM, "System ID");
    }

    /**
     * Returns the name stored for a characteristic, or "unknown" for any UUID other than the seven
     * mapped, including the service UUID itself.
     */
    public static String lookup(UUID uuid) {
        String name = attributes.get(uuid);

        return name == null ? "unknown" : name;
    }
}

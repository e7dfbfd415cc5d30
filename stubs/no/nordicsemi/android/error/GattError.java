/*
 * Stand-in for the Nordic DFU library and the sensor it updates (a device in DFU bootloader mode).
 * Written from the app's calls.
 */
package no.nordicsemi.android.error;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Names the error codes of the DFU stand-in. */
public final class GattError {

	private GattError() {
	}

	public static String parse(int code) {
		switch (code) {
		case DfuBaseService.ERROR_DEVICE_DISCONNECTED:
			return "DFU DEVICE DISCONNECTED";
		case DfuBaseService.ERROR_FILE_NOT_FOUND:
			return "DFU FILE NOT FOUND";
		case DfuBaseService.ERROR_FILE_INVALID:
			return "DFU FILE INVALID";
		case DfuBaseService.ERROR_FILE_IO_EXCEPTION:
			return "DFU IO EXCEPTION";
		default:
			return "UNKNOWN (" + code + ")";
		}
	}
}

/*
 * Runs a timed BLE scan behind a list dialog and turns each advertisement into a row. Scan
 * callbacks drop devices by name and post the rest to the main thread, where addDevice keeps
 * devices and listAdapter in one order, so a tapped row index picks its device. The timer, both
 * buttons and onDestroyView stop the scan, and the scanning flag lets only the first stop after a
 * started scan reach stopLeScan.
 */
package com.vc.ble.scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;

import com.vc.ble.csc.CSCService;

import vc.core.R;

/**
 * Scans for BLE devices whose name matches the name filter and lists them; the device tapped goes
 * to the hosting activity, which is an {@link OnDeviceSelectedListener}. The scan stops after
 * {@link #SCAN_DURATION} ms or when the dialog closes.
 */
public class ScannerFragment extends DialogFragment {

	public interface OnDeviceSelectedListener {
		void onDeviceSelected(ExtendedBluetoothDevice device);

		void onDialogCanceled();
	}

	public static final long SCAN_DURATION = 10000;

	private String nameFilter;
	private UUID filter;
	private BluetoothAdapter adapter;
	private final List<ExtendedBluetoothDevice> devices = new ArrayList<ExtendedBluetoothDevice>();
	private ArrayAdapter<String> listAdapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean scanning;

	public static ScannerFragment getInstance(Context context, UUID filter, boolean isCustomUUID, String nameFilter) {
		ScannerFragment f = new ScannerFragment();
		f.filter = filter;
		f.nameFilter = nameFilter;
		return f;
	}

	private final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			final String name = device.getName();
			// nameFilter is a regular expression tested against the upper-cased name, so letters
			// in it only match in upper case; with no filter any named device passes, and unnamed
			// devices are always dropped.
			if (name == null || (nameFilter != null && !name.toUpperCase().matches(".*" + nameFilter + ".*"))) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					addDevice(new ExtendedBluetoothDevice(device, name, rssi, device.getBondState() == BluetoothDevice.BOND_BONDED,
							advertises(scanRecord, filter), advertises(scanRecord, CSCService.REV_SERVICE)));
				}
			});
		}
	};

	/** Whether the advertisement lists the 16-bit service UUID. */
	static boolean advertises(byte[] record, UUID service) {
		if (record == null) {
			return false;
		}
		// The 16-bit id is bits 32 to 47 of the UUID, e.g. 0000ABCD-0000-1000-... gives 0xABCD.
		final int id = (int) ((service.getMostSignificantBits() >> 32) & 0xFFFF);
		// Walks the advertising structures, each a length byte, a type byte and length-1 data
		// bytes; a zero length byte, or one above 127 since bytes are signed, ends the walk. Types
		// 0x02 and 0x03 are the incomplete and complete lists of 16-bit service UUIDs.
		for (int i = 0; i + 1 < record.length && record[i] > 0; i += record[i] + 1) {
			final int type = record[i + 1] & 0xFF;
			if (type == 0x02 || type == 0x03) {
				for (int k = i + 2; k + 1 <= i + record[i]; k += 2) {
					// Each id is two bytes, low first: the record 03 03 CD AB gives i = 0, k = 2
					// and 0xCD | 0xAB << 8 = 0xABCD, a match for the example above.
					if (((record[k] & 0xFF) | (record[k + 1] & 0xFF) << 8) == id) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void addDevice(ExtendedBluetoothDevice d) {
		// indexOf goes by equals of ExtendedBluetoothDevice, so a device seen again replaces its
		// entry in place rather than adding a second row.
		int i = devices.indexOf(d);
		if (i >= 0) {
			devices.set(i, d);
		} else {
			devices.add(d);
		}
		// Rebuilt whole on each result so rows follow devices order; REV wins over CSC when both
		// are advertised.
		listAdapter.clear();
		for (ExtendedBluetoothDevice e : devices) {
			listAdapter.add(e.name + "\n" + e.device.getAddress() + (e.isRev ? " REV" : e.isCsc ? " CSC" : ""));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.sensor_name);
		final BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager == null ? null : manager.getAdapter();
		if (adapter != null && adapter.isEnabled()) {
			// startLeScan reports whether the scan began; if not, scanning stays false. With no
			// adapter or Bluetooth off, the dialog opens with an empty list.
			scanning = adapter.startLeScan(callback);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					stopScan();
				}
			}, SCAN_DURATION);
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.settings_sensor_scanning_title)
				.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stops first, then gives the device at the tapped row to the host, which
						// must implement OnDeviceSelectedListener for the cast to succeed.
						stopScan();
						((OnDeviceSelectedListener) getActivity()).onDeviceSelected(devices.get(which));
					}
				})
				.setNegativeButton(R.string.settings_button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopScan();
						((OnDeviceSelectedListener) getActivity()).onDialogCanceled();
					}
				})
				.create();
	}

	private void stopScan() {
		if (scanning && adapter != null) {
			adapter.stopLeScan(callback);
			scanning = false;
		}
	}

	@Override
	public void onDestroyView() {
		stopScan();
		super.onDestroyView();
	}
}

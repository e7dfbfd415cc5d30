/*
 * Stand-in for the Nordic DFU library and the sensor it updates (a device in DFU bootloader mode).
 * Written from the app's calls.
 */
package no.nordicsemi.android.dfu;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Uploads the firmware file of the intent to the device of the intent, in packets of 20 bytes,
 * and reports through local broadcasts: the stages as negative progress (-1 connecting, -2
 * starting, -4 validating, -5 disconnecting, -6 completed), the percentage of the file's bytes
 * sent, or an error code.
 */
public abstract class DfuBaseService extends Service {

	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
	public static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
	public static final String EXTRA_PART_CURRENT = "no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT";
	public static final String EXTRA_PARTS_TOTAL = "no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL";
	public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
	public static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";

	public static final int PROGRESS_CONNECTING = -1, PROGRESS_STARTING = -2, PROGRESS_VALIDATING = -4,
			PROGRESS_DISCONNECTING = -5, PROGRESS_COMPLETED = -6;
	public static final int ERROR_DEVICE_DISCONNECTED = 0x1000, ERROR_FILE_NOT_FOUND = 0x1001, ERROR_FILE_INVALID = 0x1003,
			ERROR_FILE_IO_EXCEPTION = 0x1004;
	static final int PACKET = 20;

	protected abstract Class<? extends Activity> getNotificationTarget();

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				upload(intent.getStringExtra(EXTRA_DEVICE_ADDRESS), intent.getStringExtra(EXTRA_FILE_PATH));
				stopSelf();
			}
		}).start();
		return START_NOT_STICKY;
	}

	/**
	 * No device is contacted: the file is only read in packets and the stages and percentages are
	 * broadcast, where the Nordic library connects to the device over Bluetooth and writes the
	 * firmware to it. The address is checked only for null.
	 */
	private void upload(String address, String path) {
		progress(PROGRESS_CONNECTING);
		if (address == null) {
			error(ERROR_DEVICE_DISCONNECTED);
			return;
		}
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile()) {
			error(ERROR_FILE_NOT_FOUND);
			return;
		}
		long size = file.length();
		if (size == 0) {
			error(ERROR_FILE_INVALID);
			return;
		}
		progress(PROGRESS_STARTING);
		try (InputStream in = new FileInputStream(file)) {
			byte[] packet = new byte[PACKET];
			long sent = 0;
			int last = -1, n;
			while ((n = in.read(packet)) > 0) {
				sent += n;
				int percent = (int) (sent * 100 / size);
				if (percent != last) {
					progress(percent);
					last = percent;
				}
			}
		} catch (IOException e) {
			error(ERROR_FILE_IO_EXCEPTION);
			return;
		}
		progress(PROGRESS_VALIDATING);
		progress(PROGRESS_DISCONNECTING);
		progress(PROGRESS_COMPLETED);
	}

	private void progress(int value) {
		Intent i = new Intent(BROADCAST_PROGRESS);
		i.putExtra(EXTRA_DATA, value);
		// The part is always 1 of 1, where the library can send more than one part from a combined
		// archive.
		i.putExtra(EXTRA_PART_CURRENT, 1);
		i.putExtra(EXTRA_PARTS_TOTAL, 1);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void error(int code) {
		Intent i = new Intent(BROADCAST_ERROR);
		i.putExtra(EXTRA_DATA, code);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

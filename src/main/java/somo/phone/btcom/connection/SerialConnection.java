/*
 * Runs the speed sensor's serial protocol on top of a ConnectorProxy. The constructor starts a
 * daemon reader thread that takes both streams, reports the open and then reads packets until the
 * stream ends or the connection is marked closed. Each packet is handed to the current angle
 * listener, the calibration listener, the magnetic table or the data provider observer. Commands
 * are written from any thread under the object's lock. Before each command goes out, prepare()
 * installs the listener that the command's answers need. handleClose is the single place that
 * clears the connected flag, stops the angle listener and reports the close, and it reports only
 * once.
 */
package somo.phone.btcom.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.vc.ble.AngleListener;
import com.vc.ble.CalibrationListener;
import com.vc.ble.CondensedAngleListener;
import com.vc.ble.DataSourceAngleListener;
import com.vc.ble.PipedMagneticListener;

import somo.common.ApplConfig;
import somo.common.ILogger;
import somo.common.Protocol;
import somo.common.data.DataBean;
import somo.common.data.sensor.SensitivityData;
import somo.common.data.sensor.SensorListener;
import somo.common.data.sensor.VersionData;
import somo.common.data.sensor.VoltageData;
import somo.common.data.sensor.XYStreamListener;
import somo.common.view.CalibrationViewHandler;
import somo.common.view.MagneticCalibrationViewHandler;

/**
 * The speed sensor's protocol over a Bluetooth serial link. A command goes out as its length
 * byte and its bytes (the one-letter commands of {@link SensorListener}); the sensor answers in
 * packets of a type byte, a length byte and the payload:
 * 'A' a 16-byte angle packet (the layout DataSourceAngleListener reads), 'M' a 16-byte magnet
 * packet, 'i' the version as text, 'v' the voltage in mV (2 bytes, high first), 'o' the
 * sensitivity (1 byte), 'b' the angle counted in a roll-out (2 bytes), 'c' a magnetic
 * calibration status (status, reason), 't' the magnetic table (x, y, z shorts, high first, per
 * entry).
 */
public class SerialConnection implements IServerConnectionHandlerListener, Runnable {

	/**
	 * sensor() casts this same object to SensorListener, so the listener passed in must implement
	 * both interfaces or the first call to sensor() throws ClassCastException.
	 */
	private final IConnectionListener listener;
	private final ILogger logger;
	private final ConnectorProxy connector;
	/**
	 * The reader thread sets this in run(). Until then sendMessage finds it null and returns null
	 * without sending.
	 */
	private OutputStream out;
	/**
	 * The reader thread and the callers of sendMessage and close() all read and write this flag,
	 * hence volatile. Clearing it ends the read loop once the current packet has been handled.
	 */
	private volatile boolean connected;
	private XYStreamListener streamListener;
	/**
	 * prepare() replaces this on the sending thread while handlePacket reads it on the reader
	 * thread. Both sides copy it to a local first, so a null check and the call that follows
	 * always see the same object.
	 */
	private volatile AngleListener angleListener;
	private CalibrationListener calibrationListener;
	/**
	 * Only the synchronized sendMessage increments this counter, so ids are unique; the first
	 * command gets id 1.
	 */
	private int messageId;

	public SerialConnection(IConnectionListener listener, ILogger logger, ConnectorProxy connector) {
		this.listener = listener;
		this.logger = logger;
		this.connector = connector;
		// The thread starts before the constructor returns, so run() may already be obtaining
		// streams while the caller carries on. Because it is a daemon thread, it does not keep the
		// JVM alive.
		Thread reader = new Thread(this, "SerialConnection");
		reader.setDaemon(true);
		reader.start();
	}

	private SensorListener sensor() {
		return (SensorListener) listener;
	}

	@Override
	public Integer sendMessage(String message) {
		// The String is encoded with the platform's default charset.
		return sendMessage(message.getBytes());
	}

	/** Sends a command; an empty one is not sent. Returns its id, or null when it failed. */
	@Override
	public synchronized Integer sendMessage(byte[] message) {
		// The empty check must come first, because prepare() reads message[0].
		if (message.length == 0 || out == null) {
			return null;
		}
		// prepare() runs before the write so that the listener is already in place when the
		// sensor's first answer arrives.
		prepare(message);
		try {
			// The length goes out as a single byte, since OutputStream.write(int) keeps only the
			// low 8 bits.
			out.write(message.length);
			out.write(message);
			out.flush();
			// Pre-incrementing means the callback and the return value carry the same id.
			handleQueuedMessageWasSent(++messageId);
			return messageId;
		} catch (IOException e) {
			// A failed write is treated as a lost link, which handleErrorClose reports with reason
			// 1.
			handleErrorClose(e.getMessage());
			return null;
		}
	}

	/** Sets up the listener of the answers a command asks for. */
	private void prepare(byte[] message) {
		switch (message[0]) {
		case 'r':
			stopAngleListener();
			// An 'r' command first always stops any running angle listener. A new
			// DataSourceAngleListener starts only when the command has at least three bytes and
			// byte 1 or byte 2 is nonzero. For example "r\0\0" only stops, while "r\1\0" starts a
			// new listener.
			if ((message.length > 2) && (message[1] | message[2]) != 0) {
				startAngleListener(new DataSourceAngleListener());
			}
			break;
		case 'b':
			// A condensed listener that is already running is kept rather than restarted, so a
			// repeated 'b' does not reset its count.
			if (!(angleListener instanceof CondensedAngleListener)) {
				startAngleListener(new CondensedAngleListener());
			}
			break;
		case 'f':
			// Without a stream set through setStreamListener, an 'f' command installs no listener
			// at all.
			if (streamListener != null) {
				try {
					startAngleListener(new PipedMagneticListener(streamListener));
				} catch (IOException e) {
					logger.log("magnet stream: " + e);
				}
			}
			break;
		case 'O':
			stopAngleListener();
			break;
		case 'm':
			// A calibration listener exists only when the sensor supplies a view handler; the 'c'
			// packets handled in calibrationStatus then drive it.
			MagneticCalibrationViewHandler h = sensor().createMagneticCalibrationHandler();
			calibrationListener = h == null ? null : new CalibrationListener(h);
			if (calibrationListener != null) {
				calibrationListener.onStart();
			}
			break;
		case 't':
			// Clears the stored table before the sensor's 't' answer, which readTable appends to.
			Protocol.invalidateCalibrationTable();
			break;
		default:
			break;
		}
	}

	private void startAngleListener(AngleListener l) {
		// Stopping the old listener first keeps at most one listener active, and the old one's
		// onStop runs before the new one's onStart.
		stopAngleListener();
		angleListener = l;
		l.onStart();
	}

	private void stopAngleListener() {
		// The field is cleared before onStop is called, so the reader thread sees either the old
		// listener or null and never one that is being stopped.
		AngleListener l = angleListener;
		angleListener = null;
		if (l != null) {
			l.onStop();
		}
	}

	@Override
	public void run() {
		try {
			out = connector.getOutputStream();
			InputStream in = connector.getInputStream();
			// The open is reported only after both streams were obtained, so connected is still
			// false if either call throws.
			handleOpen();
			DataInputStream data = new DataInputStream(in);
			// The loop also ends when read() returns -1 at the end of the stream.
			while (connected) {
				int type = data.read();
				if (type < 0) {
					break;
				}
				handlePacket(type, data);
			}
			// An end of stream is reported with reason 1. If close() has already run, connected is
			// false and handleClose does nothing.
			handleClose((byte) 1);
		} catch (IOException e) {
			// connected tells a failure after the open was reported, such as a read error or an
			// EOFException from readFully, apart from a failure while obtaining the streams.
			if (connected) {
				handleErrorClose(e.getMessage());
			} else {
				handleOpenError(e.getMessage());
			}
		}
	}

	@Override
	public void handlePacket(int packetType, InputStream in) throws IOException {
		// The cast holds for the stream that run() passes in.
		DataInputStream data = (DataInputStream) in;
		// The length byte is read unsigned, giving 0 to 255. readFully blocks until the whole
		// payload has arrived, or throws EOFException if the stream ends first.
		byte[] payload = new byte[data.readUnsignedByte()];
		data.readFully(payload);
		DataBean bean = null;
		switch (packetType) {
		case 'A':
		case 'M':
			// Angle and magnet packets both count as received data. When no angle listener is set,
			// their payload is dropped.
			sensor().dataReceived();
			AngleListener l = angleListener;
			if (l != null) {
				l.onAngleInput(payload);
			}
			break;
		case 'i':
			VersionData version = new VersionData();
			version.setVersion(new String(payload, "US-ASCII"));
			bean = version;
			break;
		case 'v':
			VoltageData voltage = new VoltageData();
			// The value is big-endian and unsigned; for example, bytes 0x0F 0xA0 give 4000 mV.
			voltage.setVoltage(((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF));
			bean = voltage;
			break;
		case 'o':
			SensitivityData sensitivity = new SensitivityData();
			// The byte is passed on signed, as received.
			sensitivity.setSensitivity(payload[0]);
			bean = sensitivity;
			break;
		case 'b':
			// The cast to short makes the angle signed; for example, bytes 0xFF 0xFE give -2.
			finishWheelCalibration((short) (((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF)));
			break;
		case 'c':
			// A status packet without a reason byte is reported with reason 0.
			calibrationStatus(payload[0], payload.length > 1 ? payload[1] : 0);
			break;
		case 't':
			readTable(payload);
			break;
		default:
			handleReceivedMessage(payload);
			break;
		}
		// Only the 'i', 'v' and 'o' packets produce a bean for the observer.
		if (bean != null) {
			sensor().getDataProviderObserver().dataUpdated(sensor(), bean);
		}
	}

	/** The wheel factor from the angle counted over the calibration distance. */
	private void finishWheelCalibration(int angle) {
		stopAngleListener();
		CalibrationViewHandler cvh = sensor().createCalibrationViewHandler();
		if (cvh == null) {
			return;
		}
		// While no magnetic table is known (length 0), a table length of 120 is used.
		int tableLength = Protocol.getTableLength() == 0 ? 120 : Protocol.getTableLength();
		// Math.PI makes the arithmetic double. For example, table length 120 and angle 1000 give
		// 1000/π·120/1000 ≈ 38.197 times the calibration distance, so a distance of 10 gives 382.
		// An angle of 0 yields 0, which the range check then rejects.
		int ratio = angle == 0 ? 0 : (int) Math.round(1000 / Math.PI * tableLength / angle * ApplConfig.getCalibrationDistance());
		// Only ratios from 100 to 1000 inclusive are accepted; any other value goes to the handler
		// as an error that carries the ratio and the angle.
		if (ratio >= 100 && ratio <= 1000) {
			cvh.setCurrentValue(ratio);
		} else {
			cvh.notifyIncorrectResult(new Exception("ratio=" + ratio + ", angle=" + angle));
		}
	}

	private void calibrationStatus(byte status, byte reason) {
		// Status packets that arrive while no calibration is running are ignored.
		CalibrationListener cl = calibrationListener;
		if (cl == null) {
			return;
		}
		// Completion and each of the four failure codes end the calibration. The field is cleared
		// before the callback so that later 'c' packets are ignored. Any other status is treated
		// as progress.
		if (status == CalibrationListener.INFO_CALIBRATION_COMPLETE) {
			calibrationListener = null;
			cl.onFinish();
		} else if (status == CalibrationListener.INFO_CALIBRATION_FAILED || status == CalibrationListener.INFO_CALIBRATION_FAILED_BAD_CURVE
				|| status == CalibrationListener.INFO_CALIBRATION_FAILED_SMALL_RANGE || status == CalibrationListener.INFO_CALIBRATION_FAILED_SMALL_TABLE) {
			calibrationListener = null;
			cl.onFail(status, reason);
		} else {
			cl.onUpdate(status);
		}
	}

	private void readTable(byte[] payload) {
		// Each entry takes 6 bytes, and trailing bytes short of a full entry are skipped; for
		// example, a 14-byte payload gives 2 entries and leaves 2 bytes unread.
		for (int i = 0; i + 5 < payload.length; i += 6) {
			Protocol.getTableX().add((short) (((payload[i] & 0xFF) << 8) | (payload[i + 1] & 0xFF)));
			Protocol.getTableY().add((short) (((payload[i + 2] & 0xFF) << 8) | (payload[i + 3] & 0xFF)));
			Protocol.getTableZ().add((short) (((payload[i + 4] & 0xFF) << 8) | (payload[i + 5] & 0xFF)));
		}
		// The length counts every entry now in the X list, including entries from earlier 't'
		// packets, unless a 't' command cleared the table first.
		Protocol.setTableLength(Protocol.getTableX().size());
		Protocol.setTableStatus(0);
		MagneticCalibrationViewHandler h = sensor().createMagneticCalibrationHandler();
		if (h != null) {
			h.magneticTableReceived();
		}
	}

	/** Closes the link on the app's request: reported with reason 0. */
	@Override
	public void close() throws IOException {
		// The close is reported with reason 0 before the connector closes. When the reader thread
		// then ends, connected is already false, so nothing further is reported.
		handleClose((byte) 0);
		connector.closeConnection();
	}

	@Override
	public void handleErrorClose(String message) {
		logger.log("connection lost: " + message);
		handleClose((byte) 1);
	}

	@Override
	public void setStreamListener(XYStreamListener listener) {
		streamListener = listener;
	}

	@Override
	public void handleOpen() {
		connected = true;
		listener.connectionOpened();
	}

	/** Reports the close once. */
	@Override
	public synchronized void handleClose(byte reason) {
		// Together, the lock and the flag check make sure that an app close and a reader-thread
		// close racing each other produce a single connectionClosed.
		if (connected) {
			connected = false;
			stopAngleListener();
			listener.connectionClosed(reason);
		}
	}

	@Override
	public void purgeInputStream() {
		try {
			InputStream in = connector.getInputStream();
			// Only the bytes available at this moment are skipped.
			in.skip(in.available());
		} catch (IOException e) {
			logger.log("purge: " + e);
		}
	}

	@Override
	public void handleReceivedMessage(byte[] data) {
		logger.log("unknown packet of " + data.length + " bytes");
	}

	@Override
	public void handleQueuedMessageWasSent(Integer messageId) {
	}

	@Override
	public void handleOpenError(String message) {
		logger.log("open failed: " + message);
	}

	@Override
	public boolean isConnected() {
		return connected;
	}
}

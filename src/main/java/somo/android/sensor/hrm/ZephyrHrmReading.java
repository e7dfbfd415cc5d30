package somo.android.sensor.hrm;

/**
 * A heart-rate reading of a Zephyr HxM strap: the packet is STX, message id, length, the payload
 * and CRC and ETX; the heart rate is the unsigned payload byte 9 (after the firmware and hardware
 * ids and the battery charge).
 */
public class ZephyrHrmReading extends HrmReading {

	private static final long serialVersionUID = 1L;
	/** Offset of the heart rate in the packet: 3 header bytes and 9 payload bytes. */
	static final int HEART_RATE_OFFSET = 12;

	@Override
	public void parseData(byte[] data) {
		super.parseData(data);
		heartRate = data[HEART_RATE_OFFSET] & 0xFF;
	}
}

/*
 * Reads crank cadence from full plus fractional revolution counts and replaces the integer-only
 * crank handling inherited from CscSeatSensorService. The first measurement only seeds the last
 * count and time. Each later one broadcasts a CADENCE_DATA intent with the tick difference and the
 * revolution difference, both corrected for 16-bit wraparound. The transmit rate comes from the
 * crank-rate setting shared with the seat service.
 */
package com.vc.ble.csc;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import somo.common.ApplConfig;
import somo.common.file.LoggableEventListener;

public class CscCrankSensorService extends CscSeatSensorService {

	private static final String TAG = CscCrankSensorService.class.getSimpleName();

	/**
	 * Acts together with mLastWheelRevolutions as the "no sample yet" flag (-1), and becomes 0
	 * after the first measurement.
	 */
	private int mFirstWheelRevolutions = -1;
	private float mLastWheelRevolutions = -1;
	private int mLastWheelEventTime = -1;
	private long mLastMoveTimestamp;
	private float mLastPositiveSpeed;

	@Override
	public void onRevMeasurementReceived(int fullRevolutionsInt, int fractionalRevolutions, int totalFractionalRevs, int cumulativeTime) {
		LoggableEventListener.INSTANCE.addEvent(20, getDeviceName() + ";" + cumulativeTime + ";" + fullRevolutionsInt + ";" + fractionalRevolutions + " (" + totalFractionalRevs + ")");
		
		/* need to do this when the wheel revolutions overflow */
		if( fullRevolutionsInt > 65535){
			fullRevolutionsInt -= 65535;
		}
		
		// Example: 10 full revolutions and 3 of 8 parts give 10.375; a zero totalFractionalRevs
		// yields Infinity or NaN in float arithmetic rather than an exception.
		final float fullRevolutions = (float)fullRevolutionsInt + (float)fractionalRevolutions / (float)totalFractionalRevs;
		
		if (mFirstWheelRevolutions == -1 && mLastWheelRevolutions == -1) {
			mLastWheelRevolutions = fullRevolutions;
			mFirstWheelRevolutions = 0;
			mLastWheelEventTime = cumulativeTime;
			Log.d(TAG, "onRevMeasurementReceived: first time, rv=" + fullRevolutions + " frac.revs=" + fractionalRevolutions + " time=" + cumulativeTime);
		} else {
			int timeDifference;
			/* need to do this when the wheel event time overflows */
			if (cumulativeTime < mLastWheelEventTime) {
				// Example: last 65000, now 500 gives 65535 + 500 - 65000 = 1035; this value is
				// sent without unit conversion, unlike the seat service, which converts to ms.
				timeDifference = (0xFFFF + cumulativeTime - mLastWheelEventTime); 
			} else {
				timeDifference = (cumulativeTime - mLastWheelEventTime);
			}

			double revDiff = fullRevolutions - mLastWheelRevolutions;
			// A jump of more than 10000 revolutions is taken as a counter wrap; for example, last
			// 65530.5 and now 2.25 give -65528.25 + 65535 = 6.75.
			if (revDiff > 10000) {
				// Just correct for overflow that happened
				revDiff -= 0xFFFF;
			} else if (revDiff < -10000) {
				revDiff += 0xFFFF;
			}

			/* Broadcast refresh the UI with the new values */
			final Intent broadcastIntent = new Intent(CSCSensorListener.CADENCE_DATA);
			broadcastIntent.putExtra(CSCSensorListener.EXTRA + "EXTRA_CADENCE_PERIOD", timeDifference);
			// The absolute value makes a backwards difference count as forward revolutions.
			broadcastIntent.putExtra(CSCSensorListener.EXTRA + "EXTRA_CADENCE_REVOLUTIONS", Math.abs((float) revDiff));
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

			// Stored only after broadcasting, so the next call measures from this sample.
			mLastWheelRevolutions = fullRevolutions;
			mLastWheelEventTime = cumulativeTime;
			
			if (ApplConfig.DEBUG) {
				Log.d(TAG, "onRevMeasurementReceived: fullRevsInt=" + fullRevolutionsInt + ", frac= " + fractionalRevolutions + ", totalFractionalRevs=" + totalFractionalRevs +
						", cumt=" + cumulativeTime +
						", revDiff=" + revDiff + ", time=" + timeDifference);
			}
		}
	}

	@Override
	public byte getTransmissionRate() {
		return ApplConfig.getCrankSensorRate();
	}

	@Override
	public String getDeviceType() {
		return "BLE_CRANK_SENSOR";
	}
}

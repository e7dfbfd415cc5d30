/*
 * Turns hub sensor data into speed, per-sample distance and total distance, and broadcasts them as
 * WHEEL_DATA intents. There are two input paths, integer wheel measurements and
 * full-plus-fractional revolution measurements, and both share the same last-count, last-time and
 * first-sample fields, so whichever path runs first seeds the state for both. After a positive
 * speed, a reading of zero is replaced by the last positive speed for up to MIN_SPEED_TIMEOUT ms,
 * which smooths gaps between sensor events. On connect, the speed source in ApplConfig is set to
 * 1.
 */
package com.vc.ble.csc;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import somo.common.ApplConfig;
import somo.common.file.LoggableEventListener;

public class CscHubSensorService extends CSCService {

	private static final String TAG = CscHubSensorService.class.getSimpleName();

	/**
	 * Paired with mLastWheelRevolutions as the -1 "no sample yet" flag; set to 0 afterwards, so
	 * total distance counts from a raw counter of zero.
	 */
	private int mFirstWheelRevolutions = -1;
	private float mLastWheelRevolutions = -1;
	private int mLastWheelEventTime = -1;
	/**
	 * Starts at 0, so before any positive speed the hold window has long expired and zero stays
	 * zero.
	 */
	private long mLastMoveTimestamp;
	private float mLastPositiveSpeed;
	
	public static final int REV_PARTS = 72;
	/* take last positive speed for so many milliseconds */
	public static final long MIN_SPEED_TIMEOUT = 1500;

	@Override
	public void onWheelMeasurementReceived(int wheelRevolutions, int lastWheelEventTime) {
		LoggableEventListener.INSTANCE.addEvent(20, getDeviceName() + ";" + lastWheelEventTime + ";" + wheelRevolutions);

		float speed;
		if (mFirstWheelRevolutions == -1 && mLastWheelRevolutions == -1) {
			mLastWheelRevolutions = wheelRevolutions;
			mFirstWheelRevolutions = 0;
			mLastWheelEventTime = lastWheelEventTime;
			Log.d(TAG, "onWheelMeasurementReceived: first time, rv=" + wheelRevolutions + " time=" + lastWheelEventTime);
		} else {
			float timeDifference;
			if (lastWheelEventTime < mLastWheelEventTime) {
				// Ticks are 1/1024 s; example: last 65000, now 500 gives (65535 + 500 - 65000) /
				// 1024 ≈ 1.01 s.
				timeDifference = ((0xFFFF + lastWheelEventTime - mLastWheelEventTime) / 1024.0f); // sec
			} else {
				timeDifference = ((lastWheelEventTime - mLastWheelEventTime) / 1024.0f); // sec
			}

			// ApplConfig.getCircumference() is divided by 1000 to get metres; example: 2
			// revolutions with a circumference of 2100 give 4.2 m.
			float distanceDifference = (wheelRevolutions - mLastWheelRevolutions) * ApplConfig.getCircumference() / 1000.0f; // m
			float wheelDistance = (float) wheelRevolutions * ApplConfig.getCircumference() / 1000.0f; // m
			float distance = (float) (wheelRevolutions - mFirstWheelRevolutions) * ApplConfig.getCircumference() / 1000.0f; // m
			
			// Only the 0/0 case is mapped to zero speed; any other pair goes through the division.
			if (distanceDifference == 0 && timeDifference == 0) {
				speed = 0;
			} else {
				// use the distance traveled divided by time passed to calculate speed
				speed = 3.6f * distanceDifference / timeDifference; // km/h
			}
			final long currentTimestamp = System.currentTimeMillis(); 
			if (speed > 0) {
				mLastPositiveSpeed = speed;
				mLastMoveTimestamp = currentTimestamp;
			}
			// Example: a positive speed 1000 ms ago, then a zero reading, reports the earlier
			// speed; after 1500 ms, zero is reported.
			if ((speed == 0) && ((currentTimestamp - mLastMoveTimestamp) < MIN_SPEED_TIMEOUT)) {
				// if last move event is not older than MIN_SPEED_TIMEOUT take last speed value
				speed = mLastPositiveSpeed;
			}

			/* Broadcast refresh the UI with the new values */
			final Intent broadcastIntent = new Intent(CSCSensorListener.WHEEL_DATA);
			broadcastIntent.putExtra(CSCSensorListener.EXTRA + "EXTRA_SPEED", speed);
			broadcastIntent.putExtra(CSCSensorListener.EXTRA + "EXTRA_DISTANCE", distanceDifference);
			broadcastIntent.putExtra(CSCSensorListener.EXTRA + "EXTRA_TOTAL_DISTANCE", distance);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

			// Saved after broadcasting so the next sample diffs against this one.
			mLastWheelRevolutions = wheelRevolutions;
			mLastWheelEventTime = lastWheelEventTime;
			
			if (ApplConfig.DEBUG) {
				Log.d(TAG, "onWheelMeasurementReceived: wr=" + wheelRevolutions + ", lwt=" + lastWheelEventTime + ", speed=" + speed + ", dist=" + distanceDifference + ", total=" + distance +  
						", time=" + timeDifference);
			}
		}
	}
	
	@Override
	public void onRevMeasurementReceived(int fullRevolutionsInt, int fractionalRevolutions, int totalFractionalRevs, int cumulativeTime) {
		LoggableEventListener.INSTANCE.addEvent(20, getDeviceName() + ";" + cumulativeTime + ";" + fullRevolutionsInt + ";" + fractionalRevolutions + " (" + totalFractionalRevs + ")");

		/* need to do this when the wheel revolutions overflow */
		if( fullRevolutionsInt > 65535){
			// Subtracts 65535 from any count above that before the fraction is added.
			fullRevolutionsInt -= 65535;
		}
		
		// Example: 20 full revolutions and 1 of 4 parts give 20.25.
		final float fullRevolutions = (float)fullRevolutionsInt + (float)fractionalRevolutions / (float)totalFractionalRevs;
		
		if (mFirstWheelRevolutions == -1 && mLastWheelRevolutions == -1) {
			mLastWheelRevolutions = fullRevolutions;
			mFirstWheelRevolutions = 0;
			mLastWheelEventTime = cumulativeTime;
			Log.d(TAG, "onRevMeasurementReceived: first time, rv=" + fullRevolutions + " frac.revs=" + fractionalRevolutions + " time=" + cumulativeTime);
		} else {
			float timeDifference;
			/* need to do this when the wheel event time overflows */
			if (cumulativeTime < mLastWheelEventTime) {
				// This time difference stays in raw units; the 3600 factor below treats it as
				// milliseconds.
				timeDifference = (0xFFFF + cumulativeTime - mLastWheelEventTime); 
			} else {
				timeDifference = (cumulativeTime - mLastWheelEventTime);
			}

			double revDiff = fullRevolutions - mLastWheelRevolutions;
			// A jump larger than 10000 revolutions is taken as a wrap and shifted by 0xFFFF;
			// unlike the crank service, the sign is kept.
			if (revDiff > 10000) {
				// Just correct for overflow that happened
				revDiff -= 0xFFFF;
			} else if (revDiff < -10000) {
				revDiff += 0xFFFF;
			}

			final float distanceDifference = (float)revDiff * ApplConfig.getCircumference() / 1000.0f; // m
			// Because mFirstWheelRevolutions is 0 after seeding, this is the current fractional
			// count times the circumference.
			final float distance = (fullRevolutions - mFirstWheelRevolutions) * ApplConfig.getCircumference() / 1000.0f; // m
			float speed;
			if (distanceDifference == 0 && timeDifference == 0) {
				speed = 0;
			} else {
				// use the distance traveled divided by time passed to calculate speed
				speed = 3600.0f * distanceDifference / timeDifference; // km/h
			}
			
			final long currentTimestamp = System.currentTimeMillis(); 
			// Same hold logic as the wheel path, sharing mLastPositiveSpeed and mLastMoveTimestamp
			// with it.
			if (speed > 0) {
				mLastPositiveSpeed = speed;
				mLastMoveTimestamp = currentTimestamp;
			}
			if ((speed == 0) && ((currentTimestamp - mLastMoveTimestamp) < MIN_SPEED_TIMEOUT)) {
				// if last move event is not older than MIN_SPEED_TIMEOUT take last speed value
				speed = mLastPositiveSpeed;
			}

			/* Broadcast refresh the UI with the new values */
			final Intent broadcastIntent = new Intent(CSCSensorListener.WHEEL_DATA);
			broadcastIntent.putExtra(CSCSensorListener.EXTRA + "EXTRA_SPEED", speed);
			broadcastIntent.putExtra(CSCSensorListener.EXTRA + "EXTRA_DISTANCE", distanceDifference);
			broadcastIntent.putExtra(CSCSensorListener.EXTRA + "EXTRA_TOTAL_DISTANCE", distance);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

			mLastWheelRevolutions = fullRevolutions;
			mLastWheelEventTime = cumulativeTime;
			
			if (ApplConfig.DEBUG) {
				Log.d(TAG, "onRevMeasurementReceived: fullRevsInt=" + fullRevolutionsInt + ", frac= " + fractionalRevolutions + ", totalFractionalRevs=" + totalFractionalRevs +
						", cumt=" + cumulativeTime +
						", revDiff=" + revDiff + ", speed=" + speed + ", dist=" + distanceDifference + ", total=" + distance +  
						", time=" + timeDifference);
			}
		}
	}

	@Override
	public void onDeviceConnected() {
		// Base connect handling runs before the speed source is recorded.
		super.onDeviceConnected();
		ApplConfig.setSpeedSource((byte) 1);
	}	
	
	@Override
	public String getDeviceType() {
		return "BLE_HUB_SENSOR";
	}

	@Override
	public byte getTransmissionRate() {
		return ApplConfig.getHubSensorRate();
	}
}

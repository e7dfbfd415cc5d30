package com.vc.ble;

import android.util.Log;

import java.util.Arrays;

import somo.android.sensor.hrm.HrmReading;
import somo.common.ApplConfig;

public class BleHrmReading extends HrmReading{

private static final String TAG = "BleHrmReading";
private static final long serialVersionUID = -4656515017879916682L;

public BleHrmReading() {
	super();
}
	
/**
 * Parses a heart rate measurement; the rate is the unsigned value of the second byte.
 */
@Override
public void parseData(byte[] data) {
	super.parseData(data);
	 // Java bytes are signed, so negatives get 256 added to give 0 to 255. For example, byte -76
	 // gives 180. Requires at least two bytes.
	 heartRate = data[1]<0?data[1]+128+128:data[1];
	if (ApplConfig.DEBUG) Log.d(TAG, "parseData():"+Arrays.toString(data));
}
}

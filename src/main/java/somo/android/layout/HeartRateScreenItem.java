/*
 * Shows Protocol's current heart rate, or "---" unless the value is between 1 and 998.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.Protocol;

public class HeartRateScreenItem extends AbstractHRScreenItem {

	public HeartRateScreenItem(TextView caption, TextView value){
		super(caption, value);
	}

	@Override
	public void onUpdate() {
		int hr = Protocol.getHeartRate();
		String value = "---";
		if ( hr > 0 && hr < 999 ) {
			value = String.valueOf(hr);
		}
		setValueText(value);
		
	}

}

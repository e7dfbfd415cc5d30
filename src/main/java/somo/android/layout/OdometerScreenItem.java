/*
 * Shows Protocol's total distance via ApplConfig.formatOdometer, or "-.-" when the value is
 * negative. The caption's unit is fixed at construction from the measuring unit.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class OdometerScreenItem extends MotionScreenItem {

	
	public OdometerScreenItem(TextView caption, TextView value){
		super(caption, value);
		init();
	}
	private void init() {
		setCaptionText(ApplConfig.getMeasuringUnit() == 0 ? R.string.stat_odo_km : R.string.stat_odo_mi);
	}
	
	

	@Override
	public void onUpdate() {
		float odo = Protocol.getTotalDistance();
		setValueText(odo < 0 ? "-.-" : ApplConfig.formatOdometer(odo));
	}

}

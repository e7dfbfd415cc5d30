/*
 * Shows Protocol's maximum speed through ApplConfig.formatSpeed, or "--" in dashes mode. The
 * caption's unit is chosen once at construction, so a later unit change does not update it.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class MaxSpeedScreenItem extends MotionScreenItem {

	
	public MaxSpeedScreenItem(TextView caption, TextView value){
		super(caption, value);
		init();
	}
	
	private void init() {
		setCaptionText(ApplConfig.getMeasuringUnit() == 0 ? R.string.stat_max_kmh : R.string.stat_max_mph);
	}
	
	@Override
	public void onUpdate() {
		setValueText(isDashes() ?  "--" : ApplConfig.formatSpeed(Protocol.getMaxSpeed()));
	}

}

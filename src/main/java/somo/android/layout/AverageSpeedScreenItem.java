/*
 * Shows average speed formatted by ApplConfig, or "--" when dashes are requested; the caption unit
 * is chosen once, at construction.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class AverageSpeedScreenItem extends MotionScreenItem {
	
	public AverageSpeedScreenItem(TextView caption, TextView value) {
		super(caption, value);
		init();
	}

	private void init() {
		setCaptionText(ApplConfig.getMeasuringUnit() == 0 ? R.string.stat_avg_kmh :
			R.string.stat_avg_mph);
	}
	
	@Override
	public void onUpdate() {	
		setValueText(isDashes() ? "--" : ApplConfig.formatSpeed(Protocol.getAvgSpeed()));
	}
}

/*
 * Shows average power truncated to an integer, so 187.9 displays as 187. It shows "--" unless the
 * licence is valid and dashes are not requested.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class AveragePowerScreenItem extends MotionScreenItem  {
	
	public AveragePowerScreenItem(TextView caption, TextView value) {
		super(caption, value);
		init();
	}

	private void init() {
		setCaptionText(R.string.caption_avg_power);
	}
	
	@Override
	public void onUpdate() {
		if(ApplConfig.LICENCE_VALID && !isDashes()) {
			setValueText(String.valueOf((int) Protocol.PowerStats.getAveragePower()));
		} else {
			setValueText("--");
		}
	}
}

/*
 * Shows PowerStats' maximum power truncated to an int, so 312.9 shows "312". It shows "--" when
 * the licence flag is false or in dashes mode.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class MaxPowerScreenItem extends MotionScreenItem {


	public MaxPowerScreenItem(TextView caption, TextView value) {
		super(caption, value);
		init();
	}

	private void init() {
		setCaptionText(R.string.caption_max_power);

	}

	@Override
	public void onUpdate() {

		if(!ApplConfig.LICENCE_VALID || isDashes()) {
			setValueText("--");
		} else
			setValueText(String.valueOf((int)Protocol.PowerStats.getMaxPower()));
	}

}

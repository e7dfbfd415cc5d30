/*
 * Shows PowerStats' current power rounded to the nearest watt, so 245.6 shows "246". Values above
 * 9999 or dashes mode show "---", and negative readings show "0".
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class PowerScreenItem extends MotionScreenItem {

	public PowerScreenItem(TextView caption, TextView value) {
		super(caption, value);
		init();
	}
	
	private void init() {
		setCaptionText(R.string.caption_power);
	}

	@Override
	public void onUpdate() {
		int p = Math.round(Protocol.PowerStats.getCurrentPower());
		if (!ApplConfig.LICENCE_VALID)
		{
		}
		setImage(0);
		String val = String.valueOf(p);
		if (p > 9999 || isDashes())
			val = "---";
		else if (p < 0)
			val = "0";
		setValueText(String.valueOf(val));
	}

}

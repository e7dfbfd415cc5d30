/*
 * Turns velocity into minutes per user unit by dividing 60 by the converted speed. For example, a
 * speed of 12 gives a pace of 5.0: the whole part is floored into the main value and one
 * fractional digit goes into the second value.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

public class PaceScreenItem extends SpeedScreenItem {

	public PaceScreenItem(TextView caption, TextView value, TextView value1){
		super(caption, value, value1);
		
	}
	
	@Override
	public void onUpdate() {
		float pace = 60 /  ApplConfig.kmToUserUnit(Protocol.getVelocity());
		// standing still has no pace: dashes, as the speed shows them
		if (Float.isInfinite(pace)) {
			setValueText("--");
			setValue1Text("-");
			return;
		}
	
		setValueText(String.valueOf((int) Math.floor(pace)));
		setValue1Text(ApplConfig.getFractionPart(pace, 1));
	}

}

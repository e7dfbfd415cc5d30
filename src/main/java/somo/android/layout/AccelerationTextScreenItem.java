/*
 * Shows averaged acceleration in user units, with an icon chosen by whole-unit bands and the
 * caption picked per measuring unit on every update. Negative values while moving turn red and are
 * shown by magnitude. The text has one decimal, is forced to "0.0" near standstill or for small
 * values, and becomes "-.-" when dashes are requested.
 */
package somo.android.layout;

import android.graphics.Color;
import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class AccelerationTextScreenItem extends MotionScreenItem {
			
	private TextView caption;
	
	public AccelerationTextScreenItem(TextView caption, TextView value) {
		super(value);
		this.caption = caption;
		init();
	}

	private void init() {
	}

	@Override
	public void onUpdate() {
		setVerText(ApplConfig.getMeasuringUnit() == 0 ? R.string.caption_accel_km : R.string.caption_accel_mi);
		float accelUser = ApplConfig.kmToUserUnit(Protocol.getAveragedAcceleration());
		// Only braking while moving faster than 1 gets the minus icon; the value is then made
		// positive, so the bands below see magnitude.
		if (accelUser < 0 && Protocol.getAveragedSpeed() > 1f) {
			setImage(R.drawable.icon_accel_minus1);
			setColorStyle(Color.RED);
			accelUser = Math.abs(accelUser);
		} else if (accelUser == 0 || Protocol.getAveragedSpeed() < 1) {
			setImage(R.drawable.icon_accel_0);
		} else if (accelUser > 0 && accelUser < 1) {
			setImage(R.drawable.icon_accel_1);
		} else if (accelUser >= 1 && accelUser < 2) {
			setImage(R.drawable.icon_accel_2);
		} else if (accelUser >= 2 && accelUser < 3) {
			setImage(R.drawable.icon_accel_3);
		} else if (accelUser >= 3 && accelUser < 4) {
			setImage(R.drawable.icon_accel_4);
		} else if (accelUser >= 4 && accelUser < 5) {
			setImage(R.drawable.icon_accel_5);
		} else if (accelUser >= 5 && accelUser < 6) {
			setImage(R.drawable.icon_accel_6);
		} else if (accelUser >= 6 && accelUser < 7) {
			setImage(R.drawable.icon_accel_7);
		} else {
			setImage(R.drawable.icon_accel_8);
		}

		String text;
		text = String.format("%.1f", accelUser);
		// Text longer than three characters loses its decimal part, so "12.3" becomes "12".
		if (text.length() > 3) text = text.substring(0, 2);
		// Values under 0.5, such as 0.4, display as "0.0".
		if (Protocol.getAveragedSpeed() < 1 || Math.abs(accelUser) < .5)
			text = "0.0";
		if(isDashes()) {
			text = "-.-";
		}
		setValueText(text);
	}

	public void setVerText(int text) {
		caption.setText(text);
	}

}

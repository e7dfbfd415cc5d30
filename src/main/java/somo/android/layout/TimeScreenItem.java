/*
 * Shows the formatted ride timer in a single value view, without a caption.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

public class TimeScreenItem extends MotionScreenItem {

	public TimeScreenItem(TextView value) {
		super(null, value);
	}
	
	@Override
	public TextView getCaption(){
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void onUpdate() {
		// The exact timer is used when the speed source is 2 or Protocol reports a start;
		// otherwise the plain timer is used.
		setValueText(ApplConfig.formatTime(
				(ApplConfig.getSpeedSource() == 2) || Protocol.isStarted() ? 
				Protocol.getExactTimer(): Protocol.getTimer()));
	}

	@Override
	public void setColorStyle(int colorStyle){
		// any non-zero style is shown in the normal colour
		super.setColorStyle(colorStyle != 0 ? ScreenItem.COLOR_STYLE_NORMAL : colorStyle);
	}
}

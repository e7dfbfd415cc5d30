/*
 * Speed item that splits the converted speed into an integer view and a one-place fraction view,
 * both in the shared font and colour.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class SpeedScreenItem extends MotionScreenItem {

	private final TextView value1;
	
	public SpeedScreenItem(TextView caption, TextView value, TextView value1) {
		super(caption, value);
		this.value1 = value1;
		
		init();
	}

	private void init(){
		// The caption unit follows ApplConfig's measuring unit, 0 giving km/h and any other value
		// giving mph; onUpdate sets it again so a changed setting shows on the next refresh.
		setCaptionText( ApplConfig.getMeasuringUnit() == 0 ? R.string.caption_speed_kmh : R.string.caption_speed_mph);
		getValue1().setTypeface(getFont());
	}
	
	public TextView getValue1() {
		return value1;
	}

	public void setValue1Text(CharSequence text) {
		value1.setText(text);
	}

	@Override
	public void onUpdate() {
		setCaptionText( ApplConfig.getMeasuringUnit() == 0 ? R.string.caption_speed_kmh : R.string.caption_speed_mph);
		
		float vUser = ApplConfig.kmToUserUnit(Protocol.getAveragedSpeed());
		
		// Values of 100 or more in user units, or a disconnected item in a release build, show
		// "--" and "-".
		if (vUser >= 100 || isDashes()){
			setValueText("--");
			setValue1Text("-");
		}
		else{
			// This test uses the unconverted averaged speed, so 0.9 shows as "0" and "0" in either
			// unit.
			if (Protocol.getAveragedSpeed() < 1){
				setValueText("0");
				setValue1Text("0");
			}else{
				// The integer part is floored, so a user-unit speed of 23.47 puts "23" in the
				// integer view.
				setValueText(String.valueOf((int)Math.floor(vUser)));
				setValue1Text(ApplConfig.getFractionPart(vUser, 1));
			}
		}
	}
	
	@Override
	public void setColorStyle(int colorStyle){
		// The fraction view takes the same colour as the value view.
		super.setColorStyle(colorStyle);
		if (value1 != null)
			value1.setTextColor(colorStyle);
	}
}

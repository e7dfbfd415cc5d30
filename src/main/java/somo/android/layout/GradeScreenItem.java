/*
 * Shows the grade magnitude from PowerCalculator. Direction is conveyed by colour instead of a
 * sign: a grade above -0.5 gets Color.RED and a steeper descent gets the normal style.
 */
package somo.android.layout;

import android.graphics.Color;
import android.widget.TextView;

import somo.common.ApplConfig;
import somo.phone.accelerometer.PowerCalculator;

import vc.core.R;

public class GradeScreenItem extends MotionScreenItem {

	public GradeScreenItem(TextView caption, TextView value){
		super(caption, value);
		init();
	}

	private void init() {
		setCaptionText(R.string.caption_grade);
	}

	@Override
	public void onUpdate() {
		float gradeFloat = PowerCalculator.getGrade();
		String value = "---";
		// A number appears only within (-99, 99), with a positive accelerometer rate and outside
		// dashes mode. For example, -4.6 rounds to -5 and shows "5".
		if ((gradeFloat < 99 && gradeFloat > -99) && ApplConfig.getAccelerometerRate() > 0 && !isDashes()) {
			int grade = Math.round(gradeFloat);
			if (grade < 0){
				value = String.valueOf(-grade);
			}else{
				value = String.valueOf(grade);
			}
		}
		
		if (!ApplConfig.LICENCE_VALID ){
		}
		
		setImage(0);
		
		//apply different highlighting for negative/positive grade
		if (gradeFloat > -.5f){
			setColorStyle(Color.RED);
		}else{
			setColorStyle(COLOR_STYLE_NORMAL);
		}
		
		setValueText(value);
	}

}

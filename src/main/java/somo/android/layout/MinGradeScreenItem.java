/*
 * Shows PowerStats' minimum grade rounded with Math.round, so -7.5 shows "-7". It shows "--" when
 * the licence flag is false or in dashes mode.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class MinGradeScreenItem extends MotionScreenItem {


	public MinGradeScreenItem(TextView caption, TextView value) {
		super(caption, value);
		init();
	}

	private void init() {
		setCaptionText(R.string.caption_min_grade);

	}

	@Override
	public void onUpdate() {
		
		if(!ApplConfig.LICENCE_VALID || isDashes()) {
			setValueText("--");
		} else
			setValueText(String.valueOf(Math.round(Protocol.PowerStats.getMinGrade())));
	}

}

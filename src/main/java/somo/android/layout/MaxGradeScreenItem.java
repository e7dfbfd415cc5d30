/*
 * Shows PowerStats' maximum grade rounded to the nearest integer, or "--" when the licence flag is
 * false. It does not consult dashes mode.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class MaxGradeScreenItem extends MotionScreenItem {


	public MaxGradeScreenItem(TextView caption, TextView value) {
		super(caption, value);
		init();
	}

	private void init() {
		setCaptionText(R.string.caption_max_grade);

	}

	@Override
	public void onUpdate() {

		if (!ApplConfig.LICENCE_VALID) {
			setValueText("--");
		} else {
			setValueText(String.valueOf(Math.round(Protocol.PowerStats.getMaxGrade())));
		}

	}

}

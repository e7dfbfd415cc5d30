/*
 * Shows a slope icon from the sign of PowerCalculator's grade: down for negative, up for positive,
 * and the spacer for zero or NaN, where both comparisons fail. It has no caption or value views
 * and draws only into its own image.
 */
package somo.android.layout;

import android.widget.ImageView;

import somo.phone.accelerometer.PowerCalculator;

import vc.core.R;

public class GradeIconItem extends ScreenItem {

	private final ImageView mImageView;

	public GradeIconItem(ImageView image) {
		super(null, null);
		this.mImageView = image;

	}

	@Override
	public void onUpdate() {
		float grade = PowerCalculator.getGrade();
		mImageView.setImageResource(R.drawable.spacer);

		if (grade < 0) {
			mImageView.setImageResource(R.drawable.slope_down);

		}
		else if (grade > 0) {
			mImageView.setImageResource(R.drawable.slope_up);

		} else {
			mImageView.setImageResource(R.drawable.spacer);

		}

	}
}

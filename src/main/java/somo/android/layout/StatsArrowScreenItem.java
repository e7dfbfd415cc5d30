/*
 * Shows an arrow comparing the current velocity with the average speed; it has no text views and
 * drives only its image.
 */
package somo.android.layout;

import android.widget.ImageView;

import somo.common.Protocol;

import vc.core.R;

public class StatsArrowScreenItem extends ScreenItem {

	private final ImageView mImageView;
	
	public StatsArrowScreenItem(ImageView image) {
		super(null, null);
		
		mImageView = image;
	}

	@Override
	public void onUpdate() {
		// The up image is shown when the current velocity is above the average, the down image
		// when it is below, and the spacer when they are equal.
		if (Protocol.getAvgSpeed() < Protocol.getVelocity())
			mImageView.setImageResource(R.drawable.up);
		else if (Protocol.getAvgSpeed() > Protocol.getVelocity())
			mImageView.setImageResource(R.drawable.dn);
		else
			mImageView.setImageResource(R.drawable.spacer);
	}

}

/*
 * Shows the trip distance. The value comes from the app handler's total stats unless the speed
 * source is 2 or those stats are null, in which case Protocol's distance is used. The formatter's
 * unit modifier chooses the caption: 0 metres, 1 kilometres, 2 feet, 4 miles. Any other modifier
 * leaves the previous caption.
 */
package somo.android.layout;

import ac.core.LifecycleManager;

import android.widget.TextView;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class DistanceScreenItem extends MotionScreenItem {

	public DistanceScreenItem(TextView caption, TextView value) {
		super(caption, value);
	}

	@Override
	public void onUpdate() {

		float d;
		if (ApplConfig.getSpeedSource() != 2
				&& LifecycleManager.INSTANCE.getAppHandler().getTotalStats() != null) {
			d = LifecycleManager.INSTANCE.getAppHandler().getTotalStats().getDistance();
		} else {
			d = Protocol.getDistance();
		}
		ApplConfig.FormattedDistance fd = ApplConfig.formatDistance(d, true);
		switch (fd.getModifier()) {
			case 0:
				setCaptionText(LifecycleManager.applicationContext.getString (R.string.caption_distance_m));
				break;
			case 1:
				setCaptionText(LifecycleManager.applicationContext.getString (R.string.caption_distance_km));
				break;
			case 2:
				setCaptionText(LifecycleManager.applicationContext.getString (R.string.caption_distance_ft));
				break;
			case 4:
				setCaptionText(LifecycleManager.applicationContext.getString (R.string.caption_distance_mi));
				break;
		}
		String dist = fd.getDistance();
		// A formatted value longer than seven characters, such as "12345.67", is replaced with
		// dashes, as it is in dashes mode.
		if (dist.length() > 7 || isDashes()) {
			dist = "---";
		}
		setValueText(dist);

	}

}

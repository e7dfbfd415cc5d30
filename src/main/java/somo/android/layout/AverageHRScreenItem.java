/*
 * Shows the heart rate statistics' average as plain text, or "--" when dashes are requested; the
 * inherited base handles the colouring.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.Protocol;

import vc.core.R;

public class AverageHRScreenItem extends AbstractHRScreenItem {
		
	public AverageHRScreenItem(TextView caption, TextView value) {
		super(caption, value);
		init();
	}

	private void init() {
		setCaptionText(R.string.caption_min_hr);
	}
	
	@Override
	public void onUpdate() {
		
		String text;
		text = String.valueOf(String.valueOf(Protocol.getHrmStats().getAvgHr()));
		if(isDashes()) {
			text = "--";
		}
		setValueText(text);
		
	}
}

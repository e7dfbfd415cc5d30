/*
 * Shows the maximum heart rate from Protocol's HRM statistics, or "--" in dashes mode. The caption
 * is set once at construction.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.Protocol;

import vc.core.R;

public class MaxHRScreenItem extends AbstractHRScreenItem {


	public MaxHRScreenItem(TextView caption, TextView value){
		super(caption, value);
		init();
	}


	private void init() {
		setCaptionText(R.string.caption_max_hr);
	}


	@Override
	public void onUpdate() {
		setValueText(isDashes() ? "--" : String.valueOf(Protocol.getHrmStats().getMaxHr()));
	}

}

/*
 * Shows the average cadence from Protocol.CadenceStats through the inherited bounds formatting, or
 * "--" when dashes are requested.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.Protocol;

import vc.core.R;

public class AverageCadenceScreenItem extends AbstractCadenceScreenItem {

	public AverageCadenceScreenItem(TextView caption, TextView value) {
		super(caption, value);
		init();
	}

	private void init() {
		setCaptionText(R.string.stat_avg_cadence);
	}

	
	@Override
	public void onUpdate() {
		String text = String.valueOf(getFormattedValue(Protocol.CadenceStats.getAverage()));
		if(isDashes()) {
			text = "--";
		}
		setValueText(text);
	}
}

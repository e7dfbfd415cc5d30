/*
 * Shows the maximum cadence collected since the last CadenceStats reset, which DataScreenManager
 * triggers on each lap and on reset. The value is formatted through the inherited
 * getFormattedValue, with "--" in dashes mode.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.Protocol;

import vc.core.R;

public class MaxCadenceScreenItem extends AbstractCadenceScreenItem {


	public MaxCadenceScreenItem(TextView caption, TextView value) {
		super(caption, value);
		init();
	}

	private void init() {
		setCaptionText(R.string.stat_max_cadence);
	}

	@Override
	public void onUpdate() {
		setValueText(isDashes() ? "--" : String.valueOf(getFormattedValue(Protocol.CadenceStats.getMax())));
	}

}

/*
 * Shows current cadence with the inherited bounds formatting, or "---" when the cadence statistics
 * are invalid or dashes are requested.
 */
package somo.android.layout;

import android.widget.TextView;

import somo.common.Protocol;

public class CadenceScreenItem extends AbstractCadenceScreenItem {

	public CadenceScreenItem(TextView caption, TextView value) {
		super(caption, value);
	}
	
	@Override
	public void onUpdate() {
		String text = Protocol.CadenceStats.isValid() && !isDashes() ? getFormattedValue(Protocol.CadenceStats.getCurrentCadence()) : "---";
		setValueText(text);
	}
}

/*
 * Subclasses EditTextPreference with only a Context constructor and adds no behavior of its own.
 */
package somo.android.sensor;

import android.content.Context;
import android.preference.EditTextPreference;

public class WheelRatioPreference extends EditTextPreference {

	public WheelRatioPreference(Context context) {
		super(context);
	}
}

/*
 * Shows the list's selection dialog only when ApplConfig.checkLicense() returns true; otherwise
 * opening it does nothing, so the stored value cannot be changed through this preference.
 */
package somo.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

import somo.common.ApplConfig;

public class CustomSensRateListPreference extends ListPreference {

    public CustomSensRateListPreference(Context context) {
        super(context);
    }

    public CustomSensRateListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    protected void showDialog(Bundle state) {
    	if (ApplConfig.checkLicense()) {
    		super.showDialog(state);
    	}
    }

}

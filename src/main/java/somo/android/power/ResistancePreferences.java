/*
 * Shows the resistance coefficients A, B and C in three editable text fields. onCreate first reads
 * the floats from SettingsManager under the RESISTANCE_ keys, falling back to the
 * DecelerationCurve constants, and then inflates the layout and fills the fields. On pause, focus
 * is cleared from whichever view holds it before the activity pauses.
 */
package somo.android.power;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import somo.common.data.sensor.SensorListener;
import somo.phone.accelerometer.DecelerationCurve;

import vc.core.R;

public class ResistancePreferences extends Activity {

    private static final String TAG = "ResistancePreferences";

    private LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;
    private SensorListener mSensorListener = mLifecycleManager.getSensorListener();
    private final Handler mHandler = new Handler();

    /**
     * Keys for the three coefficients as stored floats.
     */
    public static final String KEY_A = "RESISTANCE_A";
    public static final String KEY_B = "RESISTANCE_B";
    public static final String KEY_C = "RESISTANCE_C";

    private float a;
    private float b;
    private float c;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readSettings();
        resetView();
    }

    public void readSettings() {
        // The DecelerationCurve constants are the defaults when a key has never been stored.
        a = SettingsManager.INSTANCE.readFloatPreference(KEY_A, DecelerationCurve.A);
        b = SettingsManager.INSTANCE.readFloatPreference(KEY_B, DecelerationCurve.B);
        c = SettingsManager.INSTANCE.readFloatPreference(KEY_C, DecelerationCurve.C);
    }

    private void resetView() {
        setContentView(R.layout.power_resistance_settings);
        EditText textA = (EditText) findViewById(R.id.power_a);
        // %f prints six decimals in the default locale. For example, 0.005 shows as "0.005000",
        // and a comma locale shows "0,005000".
        textA.setText(String.format("%f", a));
        EditText textB = (EditText) findViewById(R.id.power_b);
        textB.setText(String.format("%f", b));
        EditText textC = (EditText) findViewById(R.id.power_c);
        textC.setText(String.format("%f", c));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onPause() {
        // clear focus from the currently focused view
        View focus = getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, so there is nothing to clear.
        if (focus != null) {
            focus.clearFocus();
        }
        super.onPause();
    }
   
}

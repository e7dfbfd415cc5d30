/*
 * Stand-in for the afzkl ColorPickerView library (not served by a registry). Written from the
 * app's calls.
 */
package afzkl.development.colorpickerview.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference that keeps an int colour and shows it in its summary; a click asks the listener
 * to show a picker.
 */
public class ColorPreference extends Preference {

	public interface OnShowDialogListener {
		void onShowColorPickerDialog(String title, int currentColor);
	}

	private OnShowDialogListener listener;
	private int value = 0xFF000000;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnShowDialogListener(OnShowDialogListener listener) {
		this.listener = listener;
	}

	public int getValue() {
		return value;
	}

	/** Stores the colour and shows it. */
	public void saveValue(int color) {
		value = color;
		persistInt(color);
		setSummary(String.format("#%08X", color));
		notifyChanged();
	}

	@Override
	protected void onClick() {
		if (listener != null) {
			listener.onShowColorPickerDialog(String.valueOf(getTitle()), value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		String s = a.getString(index);
		return s == null ? 0xFF000000 : (int) (long) Long.decode(s);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		value = restore ? getPersistedInt(value) : (Integer) defaultValue;
		setSummary(String.format("#%08X", value));
	}
}

/*
 * Stand-in for the afzkl ColorPickerView library (not served by a registry). Written from the
 * app's calls.
 */
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A dialog that offers the current colour and a palette; the colour picked goes to the hosting
 * activity, which is a {@link ColorPickerDialogListener}.
 */
public class ColorPickerDialogFragment extends DialogFragment {

	public interface ColorPickerDialogListener {
		void onColorSelected(int dialogId, int color);

		void onDialogDismissed(int dialogId);
	}

	/** The palette offered after the current colour. */
	public static final int[] PALETTE = {0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFF00C000, 0xFF0000FF, 0xFFFFFF00, 0xFFFC4C02, 0xFF00003E, 0xFFAAAAAA};
	static final String[] NAMES = {"Black", "White", "Red", "Green", "Blue", "Yellow", "Orange", "Navy", "Grey"};

	public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okButtonText, int initialColor, boolean showAlphaSlider) {
		ColorPickerDialogFragment f = new ColorPickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("id", dialogId);
		args.putString("title", title);
		args.putString("ok", okButtonText);
		args.putInt("init_color", initialColor);
		f.setArguments(args);
		return f;
	}

	private ColorPickerDialogListener listener() {
		return (ColorPickerDialogListener) getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int id = getArguments().getInt("id");
		final int current = getArguments().getInt("init_color");
		String[] items = new String[PALETTE.length + 1];
		items[0] = String.format("Current #%06X", current & 0xFFFFFF);
		System.arraycopy(NAMES, 0, items, 1, NAMES.length);
		String ok = getArguments().getString("ok");
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener().onColorSelected(id, which == 0 ? current : PALETTE[which - 1]);
					}
				})
				.setNegativeButton(ok == null ? "Cancel" : ok, null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() != null) {
			listener().onDialogDismissed(getArguments().getInt("id"));
		}
	}
}

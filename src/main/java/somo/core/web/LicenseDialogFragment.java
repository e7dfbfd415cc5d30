/*
 * Asks for a numeric license key. newInstance stores the title and finish flag in the fragment
 * arguments, so they survive re-creation. OK checks the key against the connected sensor's
 * address. A valid key sets LICENCE_VALID and saves the key under "PASSWORD". A wrong key opens a
 * fresh instance with an error title. Having no sensor, or pressing Cancel, marks the license
 * invalid. The dialog cannot be cancelled, so only its buttons close it.
 */
package somo.core.web;

import ac.core.LifecycleManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import somo.common.ApplConfig;

import vc.core.R;

public class LicenseDialogFragment extends DialogFragment {
	public static final String TAG = "LicenseDialogFragment";

	public static LicenseDialogFragment newInstance(int title, boolean finishActivity) {
		LicenseDialogFragment frag = new LicenseDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putBoolean("finish", finishActivity);
		frag.setArguments(args);
		return frag;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int title = getArguments().getInt("title");
		final boolean finish = getArguments().getBoolean("finish"); //finish activity flag

		final EditText inputPass = new EditText(getActivity());
		inputPass.setInputType(InputType.TYPE_CLASS_NUMBER);

		return new AlertDialog.Builder(getActivity()).setTitle(title).setView(inputPass).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String pass = inputPass.getText().toString();
				if (ApplConfig.getSensorAddress() != null) {

					if (ApplConfig.checkLicenseKey(ApplConfig.getSensorAddress(), pass)) {
						ApplConfig.LICENCE_VALID = true;

						// save password
						LifecycleManager.INSTANCE.getSettingsManager().savePreference("PASSWORD", pass);
						if (finish) getActivity().finish();
					} else {
						// Reopens with the error title and passes the finish flag on, so the
						// activity closes only after a valid key or Cancel.
						DialogFragment d = LicenseDialogFragment.newInstance(R.string.message_uncorrect_licence_key, finish);
						d.show(getFragmentManager(), getTag());

					}
				} else {
					ApplConfig.LICENCE_VALID = false;
					if (finish) getActivity().finish();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ApplConfig.LICENCE_VALID = false;
				if (finish) getActivity().finish();
			}

		}).create();
	}
}

/*
 * Shows a password field and compares what is typed with the password given to newInstance. Each
 * button sends the handler one empty message: 2 when the text matches, 1 when it does not (after a
 * long toast), and 0 on cancel. The caller must create the fragment through newInstance, because
 * onCreateDialog reads both fields from there.
 */
package somo.core.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import vc.core.R;

/**
 * Asks for the password once more before a new account is registered. The handler gets message 2
 * when the passwords match, 1 when they don't (with a toast) and 0 on cancel.
 */
public class ConfirmPasswordDialogFragment extends DialogFragment {

	private Handler mHandler;
	private String mPassword;

	public static ConfirmPasswordDialogFragment newInstance(Handler handler, String password) {
		ConfirmPasswordDialogFragment fragment = new ConfirmPasswordDialogFragment();
		fragment.mHandler = handler;
		fragment.mPassword = password;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText confirm = new EditText(getActivity());
		// The password variation masks the typed characters.
		confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.triplist_registration_title)
				.setMessage(R.string.triplist_enter_password)
				.setView(confirm)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The comparison is an exact equals, so case and spaces count. A null
						// stored password never matches.
						if (confirm.getText().toString().equals(mPassword)) {
							mHandler.sendEmptyMessage(2);
						} else {
							Toast.makeText(getActivity(), R.string.triplist_password_dont_match, Toast.LENGTH_LONG).show();
							// The toast is shown before message 1 is sent.
							mHandler.sendEmptyMessage(1);
						}
					}
				})
				.setNegativeButton(R.string.settings_button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mHandler.sendEmptyMessage(0);
					}
				})
				.create();
	}
}

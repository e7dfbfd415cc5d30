/*
 * Dialog that shows an error report message with a button that copies the text to the clipboard
 * and another that just dismisses. The message travels in the fragment's arguments bundle, so a
 * dialog recreated by the system shows the same text.
 */
package somo.android.log;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;

import vc.core.R;

public class ErrorReportDialogFragment extends DialogFragment
{
  /**
   * Set by newInstance, and again from the arguments when the system recreates the dialog.
   */
  String mMessage;

  /**
   * Result codes with fixed values 2 and 3.
   */
  static public final int RESULT_OK = 2;
  static public final int RESULT_FAIL = 3;

  /**
   * Use this instead of the constructor; it keeps the message in the arguments for the dialog.
   */
  public static ErrorReportDialogFragment newInstance(String message)
  {
    ErrorReportDialogFragment f = new ErrorReportDialogFragment();
    f.mMessage = message;
    Bundle args = new Bundle();
    // The key "message" must match the one read back in onCreateDialog.
    args.putString("message", message);
    f.setArguments(args);
    return f;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    getActivity().getLayoutInflater();
    mMessage = getArguments().getString("message");

    // Cancelable, so the back key dismisses the dialog the same way as the ignore button.
    final AlertDialog alert = new AlertDialog.Builder(getActivity())
      .setTitle(R.string.error_report_dialog_title)
      .setMessage(mMessage)
      .setCancelable(true)
            .setPositiveButton(R.string.triplist_button_copy, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Copies mMessage, which onCreateDialog has already refilled from the
                    // arguments.
                    ClipboardManager ClipMan = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipMan.setText(mMessage);
                }
            })
      .setNegativeButton(R.string.button_ignore, null)
      .create();

    return alert;
  }
}

/*
 * Registration dialog that collects an email address and a password entered twice, with a checkbox
 * to show the password text. Register stays disabled until the trimmed passwords match. When
 * pressed, it saves both credentials to shared preferences and runs RegisterUserAsyncTask. That
 * task reports its result codes to the handler passed to newInstance. The fragment is retained, so
 * the handler and dialog survive configuration changes.
 */
package somo.core.web;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import somo.android.account.AccountPreferences;

import vc.core.R;

public class RegistrationDialogFragment extends DialogFragment{
	Handler mHandler;
	FragmentManager mFragmentManager;
	Activity mActivity;
	
	/**
	 * Use this factory rather than the constructor, because only it sets mHandler for the
	 * registration task.
	 */
	public static RegistrationDialogFragment newInstance(Handler handler){
		RegistrationDialogFragment fragment = new RegistrationDialogFragment();
		fragment.mHandler = handler;
		// kept over a configuration change, so the handler stays with it
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	
	public Dialog onCreateDialog(Bundle savedInstanceState){
		mFragmentManager = getFragmentManager();
		mActivity = getActivity();
        
		LayoutInflater inflater = LayoutInflater.from(getActivity());
        View textEntryView = inflater.inflate(R.layout.trip_list_enter_password, null);
		final EditText account = (EditText)textEntryView.findViewById(R.id.accountEmailView);
		
		final EditText passEdit1 = (EditText)textEntryView.findViewById(R.id.enterPassword);
		final EditText passEdit2 = (EditText)textEntryView.findViewById(R.id.confirmPassword);
		final CheckBox showPassCheckBox = (CheckBox)textEntryView.findViewById(R.id.passwordCheckbox);
		
		showPassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecked masks both fields; checked removes the transformation so both show
				// plain text.
				if(!isChecked){
					passEdit1.setTransformationMethod(new PasswordTransformationMethod());
					passEdit2.setTransformationMethod(new PasswordTransformationMethod());
				}
				else{
					passEdit1.setTransformationMethod(null);
					passEdit2.setTransformationMethod(null);
				}
			}
		});

		// pre-fill email address
		account.setText(LifecycleManager.INSTANCE.getFileUploader().getDeviceEmail());

        final AlertDialog alrDlg = new AlertDialog.Builder(getActivity())
        
                .setTitle(R.string.triplist_registration_title)
                .setMessage(R.string.triplist_enter_password)
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton("Register", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	new ArrayList<String>();
                    	
                		String email = account.getText().toString();
                		
                		String passwordEditText1 = passEdit1.getText().toString();
						String passwordEditText2 = passEdit2.getText().toString();
						
                
                		// This compares the untrimmed text, while the watcher compares trimmed
                		// text. Passwords differing only in surrounding spaces therefore enable
                		// the button but still show the mismatch toast here.
                		if(passwordEditText1.equals(passwordEditText2)){
                			
                			// save credentials to preference
                			SettingsManager.saveSharedPreference(AccountPreferences.ACCOUNT_EMAIL, email);
                			SettingsManager.saveSharedPreference(AccountPreferences.ACCOUNT_PASSWORD, passwordEditText1);
                			
                			if (SettingsManager.DEBUG) Log.i(getTag(), "email: "+email);
                			
                			// Registration starts only after the credentials are saved.
                			RegisterUserAsyncTask task = new RegisterUserAsyncTask(mActivity, mHandler);
                			task.execute();
                		}else{
                			Toast.makeText(getActivity(), R.string.triplist_password_dont_match, Toast.LENGTH_LONG).show();
                		}
					
                		
                		
                    }

                })
                .setNegativeButton("Cancel", null)
                .create();
        
        // The dialog is shown before getButton is called, so the positive button exists when it is
        // disabled here.
        alrDlg.show();
        final  Button positiveBtn = alrDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setEnabled(false);
        
		   // Only the confirm field is watched, so editing the first field does not re-check the
		   // button state.
		   passEdit2.addTextChangedListener(new TextWatcher() {

		        public void afterTextChanged(Editable s) {
		            String pass1 =  passEdit1.getText().toString().trim();
		            String pass2 =  passEdit2.getText().toString().trim();
		            
		         
		            
		            // An error appears once the confirm text is at least as long as the first and
		            // differs. For example, with "abcd" first, typing "abc" shows nothing but
		            // "abce" flags an error.
		            if(pass1.length() <=pass2.length()  && !pass1.equals(pass2)){
		            	 passEdit2.setError("Passwords must match!");
		            	
		            }
		            			
		            // Matching trimmed strings always have equal length, so the match alone
		            // decides whether Register is enabled.
		            if(pass1.length() ==pass2.length()  && pass1.equals(pass2)){
		            	positiveBtn.setEnabled(true);
		            }else{
		            	positiveBtn.setEnabled(false);
		            }

		        }

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}


				
		    }); 
        
		return alrDlg;
	}
}

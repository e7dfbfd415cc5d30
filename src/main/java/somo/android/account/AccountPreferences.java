/*
 * Lets the user edit account details (salutation, first, last and nick name, e-mail, password,
 * gender and birthday) and stores them as shared preferences. The values live in static fields:
 * readAccountPrefs loads them from preferences, resetView copies them into the layout and attaches
 * listeners, and the listeners and focus loss write edits back into the fields and raise the
 * change flag. Saving runs verifyAccount first; when the e-mail or password differs from what is
 * stored, it asks the server through CheckUserAsyncTask. When the user is unknown it goes on to
 * ConfirmPasswordDialogFragment and RegisterUserAsyncTask. The change flag controls whether the
 * save action and the save prompt on back are shown.
 */
package somo.android.account;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Calendar;

import somo.common.data.sensor.SensorListener;
import somo.core.web.CheckUserAsyncTask;
import somo.core.web.ConfirmPasswordDialogFragment;
import somo.core.web.RegisterUserAsyncTask;

import vc.core.R;

/**
 * @brief The AccountPreferences Activity manages the user's account settings
 *        (salutation, names, e-mail, password, gender and birthday).
 */
public class AccountPreferences extends Activity implements View.OnFocusChangeListener {

    /* Used for logging */
    private static final String TAG = "AccountPreferences";

    /**
     * Salutation codes stored under ACCOUNT_SALUTATION; resetView maps each to its radio button,
     * and the radio listener maps back.
     */
    public static final int SALUTATION_MR = 0;
    public static final int SALUTATION_MS = 1;
    public static final int SALUTATION_MRS = 2;

    /**
     * Preference keys, public so other code can read the same stored account values.
     */
    public static final String ACCOUNT_SALUTATION = "account_salutation";
    public static final String ACCOUNT_FIRSTNAME = "account_firstname";
    public static final String ACCOUNT_LASTNAME = "account_lastname";
    public static final String ACCOUNT_NICKNAME = "account_nickname";
    public static final String ACCOUNT_EMAIL = "saved_account_name";
    public static final String ACCOUNT_PASSWORD = "saved_password";
    public static final String ACCOUNT_GENDER = "account_gender";
    public static final String ACCOUNT_BIRTHDAY = "account_birthday";

    /**
     * Keys for birthday edit tracking: the time of the first recorded change and whether a later
     * change happened.
     */
    private static final String BIRTHDAY_UPDATE = "account_birthday_update";
    private static final String BIRTHDAY_CHANGED = "account_birthday_changed";

    public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /* FIELD DEFINITIONS */
    private static int salutation;
    /**
     * Static, so values survive across instances of this activity and can be loaded by
     * readAccountPrefs without one; resetView, the listeners and saveAccountPrefs all work on
     * these same fields.
     */
    private static String firstName;
    private static String lastName;
    private static String nickname;
    private static String email;
    private static String password;
    private static long birthday;
    private static boolean genderMale;

    /**
     * birthdayChanged is persisted straight from the date listener; mBirthdayUpdate is written
     * only by saveAccountPrefs.
     */
    private static boolean birthdayChanged;
    private static long mBirthdayUpdate;

    /**
     * @brief Reference to the lifecycle manager.
     */
    private LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;

    /**
     * @brief The scheduler which notifies about sensor and location updates.
     */
    private SensorListener mSensorListener = mLifecycleManager.getSensorListener();

    /**
     * @brief The Handler object is used for asynchronous operations.
     */
    private final Handler mHandler = new Handler();

    /**
     * Used both as the item id and, in the menu callbacks, as its index; this works because it is
     * the only item added.
     */
    private static final int MENU_ITEM_SAVE = 0;

    /**
     * True while edits exist that have not been saved; change it only through setChanges so the
     * menu is refreshed.
     */
    private boolean mChanges;

    /**
     * @brief Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fields must be loaded before resetView, which fills the widgets from them.
        super.onCreate(savedInstanceState);
        readAccountPrefs();
        resetView();
    }

    /**
     * @brief Reads all preferences values and stores to the specific fields
     */
    public static void readAccountPrefs() {
        // Missing values fall back to SALUTATION_MR, male and the default birthday below.
        salutation = SettingsManager.loadSharedIntPreference(ACCOUNT_SALUTATION, SALUTATION_MR);
        firstName = SettingsManager.loadSharedStringPreference(ACCOUNT_FIRSTNAME);
        lastName = SettingsManager.loadSharedStringPreference(ACCOUNT_LASTNAME);
        nickname = SettingsManager.loadSharedStringPreference(ACCOUNT_NICKNAME);
        email = SettingsManager.loadSharedStringPreference(ACCOUNT_EMAIL);
        // Only a null stored e-mail triggers the device e-mail fallback; an empty stored string is
        // kept.
        if (email == null) {
            email = LifecycleManager.INSTANCE.getFileUploader().getDeviceEmail();
        }
        password = SettingsManager.loadSharedStringPreference(ACCOUNT_PASSWORD);
        genderMale = SettingsManager.loadSharedBooleanPreference(ACCOUNT_GENDER, true);
        // set(1990, 0, 1) gives 1 January 1990, since months count from 0, with the current time
        // of day left in place.
        Calendar defBirthday = Calendar.getInstance();
        defBirthday.set(1990, 0, 1);
        birthday = SettingsManager.loadSharedLongPreference(ACCOUNT_BIRTHDAY, defBirthday.getTimeInMillis());

        // Defaults: not changed, and 0 meaning no birthday update recorded yet.
        birthdayChanged = SettingsManager.loadSharedBooleanPreference(BIRTHDAY_CHANGED, false);
        mBirthdayUpdate = SettingsManager.loadSharedLongPreference(BIRTHDAY_UPDATE, 0);
    }

    /**
     * @brief Verifies the user account data and saves the preferences.
     * @param shouldFinish
     *            After verified of user account data, close activity
     */
    private void saveAndVerifyAccountPrefs(final boolean shouldFinish) {
        // Preferences are written only when verifyAccount returns true.
        Log.d(TAG, "saveAndVerifyAccountPrefs(" + shouldFinish + ")");
        boolean isCorrect = verifyAccount(shouldFinish);
        if (isCorrect) {
            saveAccountPrefs();
        }
        // Clears the change flag whether or not verification passed, which hides the save item
        // until the next edit.
        setChanges(false);
    }

    /**
     * @brief Saves the Preferences
     */
    public void saveAccountPrefs() {
        // The birthday-changed flag is not written here because the date listener stores it at
        // once.
        SettingsManager.saveSharedPreference(ACCOUNT_SALUTATION, salutation);
        SettingsManager.saveSharedPreference(ACCOUNT_FIRSTNAME, firstName);
        SettingsManager.saveSharedPreference(ACCOUNT_LASTNAME, lastName);
        SettingsManager.saveSharedPreference(ACCOUNT_NICKNAME, nickname);
        SettingsManager.saveSharedPreference(ACCOUNT_EMAIL, email);
        SettingsManager.saveSharedPreference(ACCOUNT_PASSWORD, password);
        SettingsManager.saveSharedPreference(ACCOUNT_GENDER, genderMale);
        SettingsManager.saveSharedLongPreference(ACCOUNT_BIRTHDAY, birthday);
        SettingsManager.saveSharedLongPreference(BIRTHDAY_UPDATE, mBirthdayUpdate);

        Toast.makeText(this, R.string.wizard_message_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * @brief Verifies the data entered by the user and, if e-mail or password
     *        changed, checks the account with the server.
     * 
     * @param shouldFinish
     *            Close activity after verifying and saved account data
     * @return true when e-mail and password are present and the e-mail is well
     *         formed / false
     */
    private boolean verifyAccount(final boolean shouldFinish) {
        // Empty or null e-mail or password stops the save with a dialog; with shouldFinish the
        // dialog's OK closes the activity.
        if ((email == null) || (email.length() < 1) || (password == null) || (password.length() < 1)) {
            new AlertDialog.Builder(this).setTitle(R.string.triplist_registration_title)
                    .setMessage(R.string.triplist_register_no_email_password).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (shouldFinish) {
                                finish();
                            }
                        }
                    }).create().show();

            return false;
        }
        // check validity of email
        if (!email.matches(EMAIL_PATTERN)) {
            new AlertDialog.Builder(this).setTitle(R.string.triplist_registration_title)
                    .setMessage(R.string.triplist_register_wrong_email).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (shouldFinish) {
                                finish();
                            } else {
                                // The soft keyboard is forced visible only when the focus request
                                // succeeds.
                                EditText newEmail = (EditText) findViewById(R.id.account_email);
                                newEmail.setFocusableInTouchMode(true);
                                newEmail.requestFocus();
                                if (newEmail.requestFocus()) {
                                    getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            }
                        }
                    }).create().show();
        } else {
            // Currently stored credentials, read before they are overwritten below, so the
            // no-connection branch can restore them.
            final String oldEmail = SettingsManager.loadSharedStringPreference(ACCOUNT_EMAIL);
            final String oldPassword = SettingsManager.loadSharedStringPreference(ACCOUNT_PASSWORD);

            if (!(email.equalsIgnoreCase(oldEmail)) || !(password.equals(oldPassword))) {
                // New credentials go into preferences before the server answers; the branches
                // below may later clear the password or restore both.
                SettingsManager.saveSharedPreference(ACCOUNT_EMAIL, email);
                SettingsManager.saveSharedPreference(ACCOUNT_PASSWORD, password);

                Log.d(TAG, "verifyAccount() starting CheckUserAsyncTask");
                // The handler is created on the calling UI thread, so the result branches can show
                // dialogs and rebuild the view.
                new CheckUserAsyncTask(this, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Log.d(TAG, "verifyAccount() handle CheckUserAsyncTask:" + msg.what);
                        switch (msg.what) {
                        // An unknown user first confirms the password in a dialog, and only then
                        // is registration started.
                        case CheckUserAsyncTask.RESULT_USER_NOT_REGISTERED:
                            // user not known yet: confirm password and register
                            ConfirmPasswordDialogFragment.newInstance(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    Log.d(TAG, "verifyAccount() handle ConfirmPasswordDialogFragment:" + msg.what);
                                    // Registration starts only for the confirm dialog's message
                                    // value 2; any other value ends the flow with nothing
                                    // registered.
                                    if (msg.what == 2) {
                                        // Email and password are read from the static fields when
                                        // this handler runs, not when the check started. Only
                                        // RESULT_OK with shouldFinish closes the activity.
                                        new RegisterUserAsyncTask(AccountPreferences.this, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                switch (msg.what) {
                                                case RegisterUserAsyncTask.RESULT_OK:
                                                    if (shouldFinish) {
                                                        finish();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                                }
                                            }
                                        }).execute(new String[] { email, password });
                                    }
                                }
                            }, password).show(getFragmentManager(), TAG);
                            break;

                        // On a wrong password the password is cleared in the field and in
                        // preferences, and resetView rebuilds the layout, leaving the password box
                        // empty and the change flag false.
                        case CheckUserAsyncTask.RESULT_WRONG_PASSWORD:
                            // wrong password
                            new AlertDialog.Builder(AccountPreferences.this)
                                    .setTitle(R.string.triplist_registration_title)
                                    .setMessage(R.string.triplist_wrong_password).setPositiveButton(R.string.ok, null)
                                    .create().show();
                            password = null;
                            SettingsManager.saveSharedPreference(ACCOUNT_PASSWORD, password);
                            resetView();
                            break;

                        // The server already knows this account; OK closes the activity only when
                        // shouldFinish is set.
                        case CheckUserAsyncTask.RESULT_OK:
                            // account already linked
                            new AlertDialog.Builder(AccountPreferences.this)
                                    .setTitle(R.string.triplist_registration_title)
                                    .setMessage(R.string.triplist_registration_linked).setCancelable(false)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (shouldFinish) {
                                                finish();
                                            }
                                        }
                                    }).create().show();
                            break;

                        case CheckUserAsyncTask.RESULT_NO_CONNECTION:
                            // not checked: the account stored before stays, so the next save checks again
                            SettingsManager.saveSharedPreference(ACCOUNT_EMAIL, oldEmail);
                            SettingsManager.saveSharedPreference(ACCOUNT_PASSWORD, oldPassword);
                            break;

                        default:
                            break;
                        }
                    }
                }).execute(email, password);
            }
            // Returns true as soon as the input is valid, before any server answer, so
            // saveAccountPrefs runs right after this call.
            return true;
        }
        // Reached only for an ill-formed e-mail.
        return false;
    }

    /**
     * Rebuilds the layout from the static fields and re-attaches all listeners; it is called again
     * after a wrong password to show the cleared field.
     */
    private void resetView() {
        // Setting the content view replaces every widget, so state not held in the fields is lost.
        setContentView(R.layout.guide_account);

        // A fresh view starts with no pending changes.
        setChanges(false);

        // Salutation
        RadioGroup salutationRadioGroup = (RadioGroup) findViewById(R.id.buttongroup_salutation);
        // An unknown stored code leaves Mr selected.
        int checkedId = R.id.option_mr;
        switch (salutation) {
        case SALUTATION_MR:
            checkedId = R.id.option_mr;
            break;

        case SALUTATION_MS:
            checkedId = R.id.option_ms;
            break;

        case SALUTATION_MRS:
            checkedId = R.id.option_mrs;
            break;

        default:
            break;
        }
        // Checking before attaching the listener keeps this initial selection from counting as a
        // change.
        salutationRadioGroup.check(checkedId);
        // Any selection that is neither Ms nor Mrs is stored as SALUTATION_MR.
        salutationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setChanges(true);
                if (checkedId == R.id.option_ms) {
                    salutation = SALUTATION_MS;
                } else if (checkedId == R.id.option_mrs) {
                    salutation = SALUTATION_MRS;
                } else {
                    salutation = SALUTATION_MR;
                }
            }
        });

        // Firstname
        EditText firstNameEdit = (EditText) findViewById(R.id.account_firstname);
        // Text boxes are filled only for non-null values; edits are collected on focus loss
        // through onFocusChange.
        if (firstName != null) {
            firstNameEdit.setText(firstName);
        }
        firstNameEdit.setOnFocusChangeListener(this);

        // Lastname
        EditText lastNameMessageEdit = (EditText) findViewById(R.id.account_lastname);
        if (lastName != null) {
            lastNameMessageEdit.setText(lastName);
        }
        lastNameMessageEdit.setOnFocusChangeListener(this);

        // Nickname
        EditText nicknameEdit = (EditText) findViewById(R.id.account_nickname);
        if (nickname != null) {
            nicknameEdit.setText(nickname);
        }
        nicknameEdit.setOnFocusChangeListener(this);

        // EMail
        EditText emailEdit = (EditText) findViewById(R.id.account_email);
        if (email != null) {
            emailEdit.setText(email);
        }
        emailEdit.setOnFocusChangeListener(this);

        // Password
        EditText passwordEdit = (EditText) findViewById(R.id.account_password);
        if (password != null) {
            passwordEdit.setText(password);
        }
        passwordEdit.setOnFocusChangeListener(this);

        // Gender
        RadioGroup genderRadioGroup = (RadioGroup) findViewById(R.id.buttongroup_gender);
        // Like the salutation group, the initial check happens before the listener is attached.
        genderRadioGroup.check(genderMale ? R.id.gender_male : R.id.gender_female);
        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setChanges(true);
                // Any button other than gender_male stores female.
                genderMale = checkedId == R.id.gender_male;
            }
        });

        // Birthday
        DatePicker datePicker = (DatePicker) findViewById(R.id.account_birthday);
        datePicker.setCalendarViewShown(false);
        // A birthday in the future cannot be picked.
        datePicker.setMaxDate(System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(birthday);
        // Always true, so the picker stays enabled.
        boolean enabled = dateNotChangedAnd30Days();
        // The picker opens on the stored birthday broken into year, month and day of the default
        // calendar.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        setChanges(true);
                        // The new Calendar keeps the current time of day, so the stored millis
                        // carry that time, not midnight.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        birthday = cal.getTimeInMillis();

                        // The stored update time, not mBirthdayUpdate, decides the branch. With 0
                        // stored, the first change only records now into mBirthdayUpdate, written
                        // on save. After such a save, any later change marks birthdayChanged and
                        // stores it at once.
                        long birthdayUpdate = SettingsManager.loadSharedLongPreference(BIRTHDAY_UPDATE, 0);
                        if (birthdayUpdate != 0) {
                            // Birthday has already been changed
                            birthdayChanged = true;
                            SettingsManager.saveSharedPreference(BIRTHDAY_CHANGED, birthdayChanged);
                        } else {
                            // Birthday has not yet been changed
                            mBirthdayUpdate = System.currentTimeMillis();
                        }
                    }
                });
        datePicker.setEnabled(enabled);
    }

    /* The birthday picker is currently always enabled. */
    private static boolean dateNotChangedAnd30Days() {
        // Constant result; the picker's enabled state does not depend on stored dates.
        return true;
    }

    /**
     * @brief Called when the activity is finally finished.
     */
    @Override
    public void onDestroy() {
        // No extra cleanup beyond the framework's.
        super.onDestroy();
    }

    /**
     * @brief Called when the button back is pressed for closing the activity.
     */
    @Override
    public void onBackPressed() {
        // clear focus so the focused field takes over its value
        if (getCurrentFocus() != null) {
            // Focus loss runs onFocusChange, which copies the typed text into its field and may
            // set the change flag before it is tested below.
            getCurrentFocus().clearFocus();
        }

        // With pending changes the user picks save (verify, then finish through the dialog
        // callbacks) or discard (finish at once, leaving the static fields edited but unsaved).
        if (isChanges()) {
            new AlertDialog.Builder(this).setMessage(R.string.wizard_ask_save).setCancelable(false)
                    .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            saveAndVerifyAccountPrefs(true);
                        }
                    }).setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // discard changes and finish preference activity
                            finish();
                        }
                    }).show();
        } else {
            // With no changes, the default back handling closes the activity.
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        try {
            // Commits the focused field's text before pausing; with no focused view the null
            // result throws and the catch absorbs it.
            getCurrentFocus().clearFocus();
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only focus loss copies text into the fields.
        if (!hasFocus) {
            // Every view using this listener is one of the five EditTexts set in resetView, so the
            // cast holds.
            EditText v = (EditText) view;
            String newValue = v.getText().toString();
            if (v.getId() == R.id.account_firstname) {
                // A value is taken only when it differs and is not empty, so emptying a box leaves
                // the old value in place.
                if ((firstName == null) || !firstName.equals(newValue)) {
                    if ((newValue != null) && newValue.length() > 0) {
                        firstName = newValue;
                        setChanges(true);
                    }
                }
            } else if (v.getId() == R.id.account_lastname) {
                if ((lastName == null) || !lastName.equals(newValue)) {
                    if ((newValue != null) && newValue.length() > 0) {
                        lastName = newValue;
                        setChanges(true);
                    }
                }
            } else if (v.getId() == R.id.account_nickname) {
                if ((nickname == null) || !nickname.equals(newValue)) {
                    if ((newValue != null) && newValue.length() > 0) {
                        nickname = newValue;
                        setChanges(true);
                    }
                }
            } else if (v.getId() == R.id.account_email) {
                // Case-sensitive, unlike the comparison in verifyAccount.
                if ((email == null) || !email.equals(newValue)) {
                    if ((newValue != null) && newValue.length() > 0) {
                        email = newValue;
                        setChanges(true);
                    }
                }
            } else if (v.getId() == R.id.account_password) {
                if ((password == null) || !password.equals(newValue)) {
                    if ((newValue != null) && newValue.length() > 0) {
                        password = newValue;
                        setChanges(true);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item is the only menu entry and shows only while changes are pending.
        menu.add(Menu.NONE, MENU_ITEM_SAVE, Menu.NONE, R.string.button_save);
        MenuItem item = menu.getItem(MENU_ITEM_SAVE);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setVisible(mChanges);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called after invalidateOptionsMenu, so the save item follows the current change flag.
        MenuItem item = menu.getItem(MENU_ITEM_SAVE);
        item.setVisible(mChanges);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an entry in the action bar is triggered.
     * 
     * @param item
     *            the clicked item
     * @return always {@code true}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing focus first makes onFocusChange commit the text being typed before saving.
        if (getCurrentFocus() != null) {
            getCurrentFocus().clearFocus();
        }
        // Saves on every item selection without checking the item id, and never finishes from
        // here.
        saveAndVerifyAccountPrefs(false);
        return true;
    }

    /*
     * Returns the current status of mChanges
     */
    private boolean isChanges() {
        // Read by onBackPressed to decide whether to prompt.
        return mChanges;
    }

    /**
     * Sets the mChanges property and invalidates the menu.
     * 
     * @param changes
     */
    private void setChanges(boolean changes) {
        // The menu is invalidated only when the flag really flips, so repeated edits do not
        // rebuild it each time.
        if (mChanges != changes) {
            mChanges = changes;
            invalidateOptionsMenu();
        }
    }
}

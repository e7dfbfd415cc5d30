/*
 * Shows and edits the app's settings for the current sport as an Android preference screen.
 * SettingsList hosts one MainFragment, which binds its preferences to a per-sport
 * shared-preferences file and loads that sport's preference XML. MainFragment listens for changes
 * and clicks, checks typed values, and copies accepted values into the static ApplConfig fields.
 * When the measuring unit changes, stored values are converted to the new unit and the screen is
 * rebuilt from XML. Dialog and list titles show the current unit and are refreshed after each
 * rebuild and after some changes.
 */
package ac.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;

import somo.android.file.FileManager;
import somo.android.power.PowerPreferences;
import somo.common.ApplConfig;
import somo.common.sound.CadenceSoundRange;
import somo.common.sound.CoastingSoundRange;
import somo.core.sport.SportManager;
import somo.core.web.LicenseDialogFragment;
import somo.phone.accelerometer.PowerCalculator;

import vc.core.R;

/**
 * Activity whose only job is to show MainFragment full screen and to close itself once the app
 * lifecycle reports it has been closed.
 */
public class SettingsList extends PreferenceActivity {

	private static String TAG = "SettingsList";

	/**
	 * PreferenceActivity calls this before it creates a fragment named in a launching intent; only
	 * class names containing "SensorsFragment" are allowed, so every other fragment name is
	 * refused.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName.contains("SensorsFragment");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (SettingsManager.DEBUG) {
		  Log.i(TAG, "onStart()......");
		}
	}

	/**
	 * Returning to this screen after the app has been shut down through LifecycleManager closes
	 * the activity at once instead of showing stale settings.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        if(LifecycleManager.INSTANCE.isClosed()){
          this.finish();
        }
    }

	/**
	 * MainFragment replaces whatever is in the content view, so the activity has no layout of its
	 * own.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.app_name));

		FragmentManager mFragmentManager = getFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager
				.beginTransaction();
		MainFragment mainFragment = new MainFragment();
		mFragmentTransaction.replace(android.R.id.content, mainFragment);
		mFragmentTransaction.commit();
	}

	 /**
	  * Preference screen for the active sport; it validates edits in onPreferenceChange, handles
	  * reset, power and folder clicks in onPreferenceClick, and keeps ApplConfig in step with what
	  * the user accepts.
	  */
	 @SuppressLint("ValidFragment")
     public static class MainFragment extends PreferenceFragment 
     implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener  {

		 	/**
		 	 * Both helpers are fetched again in onCreate, so the values taken when the fragment is
		 	 * constructed are replaced there.
		 	 */
		 	private FileManager fileManager = LifecycleManager.INSTANCE.getFileManager();
	        private SettingsManager mPreferences = LifecycleManager.INSTANCE.getSettingsManager();

	        /**
	         * Preference XML resource chosen for the current sport; reset and masterReset reload
	         * the screen from it after clearing it.
	         */
	        private int viewId;
	         
	        /**
	         * Created when the fragment is constructed and used only to post a delayed title
	         * refresh after the start option changes.
	         */
	        private Handler mHandler=new Handler();
	        
	        /**
	         * Name of the selected sound folder, shown by the sounds dialog; set in onCreate from
	         * the sport's file and replaced whenever a new folder is picked.
	         */
	        private volatile String soundFolder;

	        /**
	         * Binds the screen to the file of the current sport before any preference is inflated.
	         */
	        @Override
	        public void onCreate(Bundle savedInstanceState) {
	        	
	            super.onCreate(savedInstanceState);

	            fileManager = LifecycleManager.INSTANCE.getFileManager();
	            mPreferences = LifecycleManager.INSTANCE.getSettingsManager();
	            
	            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
	            // The sport index lives in the default preferences as an int; when none is stored,
	            // the default comes from a string resource parsed to an int.
	            final int sportIndex = defaults.getInt( SettingsManager.PREFERENCE_SPORT,
	                      Integer.valueOf(getString(R.string.settings_sport_option_default)));           
	            // Each sport keeps its own file named after its index (sport 2 uses file "2");
	            // this must happen before addPreferencesFromResource or the inflated preferences
	            // would read and write another file.
	            getPreferenceManager().setSharedPreferencesName(String.valueOf(sportIndex));
	            viewId = SportManager.getViewId(sportIndex);
	            
	            if (SettingsManager.DEBUG) {
                  Log.i(TAG, "onCreate(): sport ID is " + sportIndex + " viewID=" + viewId);
                }
	            
	            addPreferencesFromResource(viewId);
	            // Reads the folder from the same per-sport file, falling back to that sport's
	            // default folder.
	            final SharedPreferences prefs = LifecycleManager.applicationContext.getSharedPreferences(String.valueOf(sportIndex), Context.MODE_PRIVATE);
	            soundFolder = prefs.getString(getString(R.string.settings_folder), SettingsManager.getDefaultSoundFolder(sportIndex, getActivity()));
	            
	            mPreferences.readAll();
	            
	        }
	        
	        /**
	         * Listeners and titles are rebuilt on every start, so each return to the screen shows
	         * titles for the current values.
	         */
	        @Override
	        public void onStart() {
	        	super.onStart();
	        	init();
	        }
	        
	        /**
	         * Order matters: setListeners also refreshes the folder list, then titles are set for
	         * the current unit, then the start-speed option is labelled with the stored start
	         * speed.
	         */
	        private void init() {
	        	setListeners();
                setMeasuringUnits();
                initStartSpeed(ApplConfig.formatSpeed(ApplConfig.getVStart()));
	        }
	        
	        /**
	         * Saved values are converted to the new unit before the screen is rebuilt, because the
	         * rebuilt preferences read the stored strings, which must already be in that unit.
	         */
	        private void reset() {
	        	recalculateUnitBasedValues();
	        	getPreferenceScreen().removeAll();
	            addPreferencesFromResource(viewId);
	            init();
	        }

	        /**
	         * Preferences wrapped in try blocks or null checks are optional for a sport; the
	         * others are dereferenced directly, so the XML for every viewId has to declare them.
	         */
	        private void setListeners() {
	        	
	            
                try {
                  // Grade is removed from the screen when disabled; if it is not declared,
                  // findPreference gives null and the exception is swallowed.
                  if (!ApplConfig.isEnableGrade())
                    getPreferenceScreen().removePreference(getPreferenceScreen().findPreference(getString(R.string.settings_grade)));
                } catch (Exception e) {
                }

                
                getPreferenceScreen().findPreference(getString(R.string.settings_vc)).setOnPreferenceChangeListener(this);
                
                try {
                	getPreferenceScreen().findPreference(getString(R.string.settings_cadence_zones)).setOnPreferenceChangeListener(this);
                	getPreferenceScreen().findPreference(getString(R.string.settings_cadence_smooth)).setOnPreferenceChangeListener(this);
                }catch (Exception e) {
                }
                
                getPreferenceScreen().findPreference(getString(R.string.settings_refresh_rate)).setOnPreferenceChangeListener(this);

                
                try {
                	getPreferenceScreen().findPreference(getString(R.string.settings_airplane_mode_key)).setOnPreferenceChangeListener(this);
                }catch (Exception e) {
                }
                 
                getPreferenceScreen().findPreference(getString(R.string.settings_reset)).setOnPreferenceClickListener(this);
                 
                getPreferenceScreen().findPreference(getString(R.string.settings_folder_node)).setOnPreferenceClickListener(this);
                 
                getPreferenceScreen().findPreference(getString(R.string.settings_power)).setOnPreferenceClickListener(this);

                refreshSoundFolder();
                 EditTextPreference newFolder = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.settings_folder_new));
                 // The typed folder name is never saved; it is only used in onPreferenceChange to
                 // create a folder.
                 newFolder.setPersistent(false);          
                 newFolder.setOnPreferenceChangeListener(this);   
                 getPreferenceScreen().findPreference(getString(R.string.settings_folder)).setOnPreferenceChangeListener(this);
                 getPreferenceScreen().findPreference(getString(R.string.settings_measuring_unit)).setOnPreferenceChangeListener(this);

                 Preference startOptions =  getPreferenceScreen().findPreference(getString(R.string.settings_start));
                 if ( startOptions != null)
                     startOptions.setOnPreferenceChangeListener(this);
                 Preference vStart =  getPreferenceScreen().findPreference(getString(R.string.settings_v_start));
                 if ( vStart != null)
                     vStart.setOnPreferenceChangeListener(this);
                 Preference stopLaps =  getPreferenceScreen().findPreference(getString(R.string.settings_stop_laps));
                 if (stopLaps != null)
                   stopLaps.setOnPreferenceChangeListener(this);
                 getPreferenceScreen().findPreference(getString(R.string.settings_power_saving_gps)).setOnPreferenceChangeListener(this);
                 getPreferenceScreen().findPreference(getString(R.string.settings_lap)).setOnPreferenceChangeListener(this);
                 getPreferenceScreen().findPreference(getString(R.string.settings_lap_distance)).setOnPreferenceChangeListener(this);
                 getPreferenceScreen().findPreference(getString(R.string.settings_pause_speed)).setOnPreferenceChangeListener(this);
                
	        }

	        /**
	         * Fills the folder list from the folders on storage.
	         */
	        private void refreshSoundFolder() {
	        	ListPreference folderPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.settings_folder));
	            final String[] dirs = fileManager.listSoundFolders();
	            if (SettingsManager.DEBUG) {
	              Log.i(TAG, "dirs:" + Arrays.toString(dirs));
	            }

	            // Names double as entries and values, so the stored preference is the folder name
	            // itself.
	            folderPref.setEntries(dirs);
	            folderPref.setEntryValues(dirs);            
	        }

	        /**
	         * Writes the internal km-based values from ApplConfig back into preferences as strings
	         * in the user's current unit, so the rebuilt screen shows converted numbers.
	         */
	        private void recalculateUnitBasedValues() {

	            mPreferences.savePreference(getString(R.string.settings_vc), ApplConfig.getCoastingData().toUserUnitString());
	            if (SettingsManager.DEBUG)
	              Log.d(TAG,"coasting: " + ApplConfig.getCoastingData().toString() + " | " + ApplConfig.getCoastingData().toInternalUnitString() + " | " + ApplConfig.getCoastingData().toUserUnitString());

	            // Example for sports 3 and 4: a start speed of 12 km/h becomes 60 / 12 = 5, the
	            // pace in minutes per km. A speed of 0 gives a float Infinity.
	            float v0 = ApplConfig.kmToUserUnit(ApplConfig.getV0());
	              
	            // sports 3 and 4 store the start value as a pace instead of a speed
	            if ((ApplConfig.getSport() == 3) || (ApplConfig.getSport() == 4))
	               v0 = 60/v0;
	           
	            mPreferences.savePreference(getString(R.string.settings_v0), String.valueOf(v0));
	            mPreferences.savePreference(getString(R.string.settings_v_start), String.valueOf(ApplConfig.kmToUserUnit(ApplConfig.getVStart())));
	            mPreferences.savePreference(getString(R.string.settings_a0), String.valueOf(ApplConfig.kmToUserUnit(ApplConfig.getA0())));  
	            mPreferences.savePreference(getString(R.string.settings_a_stp), String.valueOf(ApplConfig.kmToUserUnit(ApplConfig.getAstp()))); 
	            // Lap distance is held internally in metres: 1500 m becomes 1.5 km and then the
	            // user unit before formatting.
	            mPreferences.savePreference(getString(R.string.settings_lap_distance), 
	                                        ApplConfig.formatFloat(ApplConfig.kmToUserUnit(ApplConfig.getLapDistance()/1000f),3,false)); 
	            mPreferences.savePreference(getString(R.string.settings_pause_speed), String.valueOf(ApplConfig.kmToUserUnit(ApplConfig.getPauseSpeed()))); 
	        }
	        
	        
	        /**
	         * Builds unit-dependent titles from ApplConfig; unit 0 selects km labels and any other
	         * value selects mile labels.
	         */
	        private void setMeasuringUnits() {

	        	String distUnit = getString((ApplConfig.getMeasuringUnit() == 0) ?
	        			             R.string.caption_distance_km: R.string.caption_distance_mi);
                String spdUnit = getString((ApplConfig.getMeasuringUnit() == 0) ?
                                     R.string.unit_kmh: R.string.unit_mph);                        
                String accUnit = getString((ApplConfig.getMeasuringUnit() == 0) ?
                                         R.string.unit_kmhs: R.string.unit_mphs);
                
                // The vc, v0, a0 and a_stp preferences are cast without a null check, so each
                // sport's XML must contain them.
                DialogPreference dialog = (DialogPreference) getPreferenceScreen().findPreference(getString(R.string.settings_vc));            
                dialog.setDialogTitle(getString(R.string.settings_vc_dialog_title) + " (" + spdUnit +")");
                
                dialog = (DialogPreference) getPreferenceScreen().findPreference(getString(R.string.settings_v0));  
                // Sports 3 and 4 enter v0 as a pace, matching the conversion in
                // recalculateUnitBasedValues, so their dialog shows a pace unit.
                if ((ApplConfig.getSport() == 3) || (ApplConfig.getSport() == 4)) {
                  String pace = getString((ApplConfig.getMeasuringUnit() == 0) ?
                                    R.string.unit_pace_kmh: R.string.unit_pace_mph);
                  dialog.setDialogTitle(getString(R.string.settings_v0_dialog_title) + " (" + pace + ")");
                }else
                  dialog.setDialogTitle(getString(R.string.settings_v0_dialog_title) + " (" + spdUnit +")");
                             
                
                try {
                  ListPreference mu = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.settings_measuring_unit));    
                  mu.setTitle(getString(R.string.settings_measuring_unit_title) + ": " + spdUnit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                try {
                    Preference calibration =   getPreferenceScreen().findPreference(getString(R.string.settings_sensor_calibration_settings));            
                    
                    // The wheel perimeter shown in the calibration title comes from saved
                    // settings, with a resource default when none is stored.
                    String wheelSize = mPreferences.readStringPreference(getActivity().getString(R.string.settings_sensor_perimeter), 
                            getActivity().getString(R.string.settings_sensors_wheel_size_default));
                    
                    calibration.setTitle(getString(R.string.settings_sensor_calibration_settings_title) + ": " + wheelSize + " mm");
                } catch (Exception e) {
                     e.printStackTrace();
                }
                
                try {
                    ListPreference start = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.settings_start));
                    // getEntry gives the label of the value stored at this moment, so it reflects
                    // the chosen option only after that value has been persisted.
                    start.setTitle(getString(R.string.settings_start_on_title) + " " + start.getEntry());                 
                } catch (Exception e) {
                     e.printStackTrace();
                } 
                
                try {
                    dialog = (DialogPreference) getPreferenceScreen().findPreference(getString(R.string.settings_v_start));
                    dialog.setDialogTitle(getString(R.string.settings_v_start_dialog_title) + " (" + spdUnit +")");
                    // The summary resource contains the token V_Start, which is replaced by the
                    // formatted start speed.
                    dialog.setSummary(getString(R.string.settings_v_start_summary).replace("V_Start", ApplConfig.formatSpeed(ApplConfig.getVStart())) + " " + spdUnit); 
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                try {
                    dialog = (DialogPreference) getPreferenceScreen().findPreference(getString(R.string.settings_lap_distance));
                    String title = getString(R.string.settings_lap_distance_title) + ": " +
                                        ApplConfig.formatDistanceToKmMi(ApplConfig.getLapDistance());
                    dialog.setDialogTitle(title);
                    dialog.setTitle(title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                try {
                    dialog = (DialogPreference) getPreferenceScreen().findPreference(getString(R.string.settings_pause_speed));
                    
                    String title = getString(R.string.settings_pause_speed_title) + ": " + ApplConfig.formatSpeed(ApplConfig.getPauseSpeed()) + " " + spdUnit;
                    dialog.setDialogTitle(title);
                    dialog.setTitle(title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                dialog = (DialogPreference) getPreferenceScreen().findPreference(getString(R.string.settings_a0));
                dialog.setDialogTitle(getString(R.string.settings_a0_dialog_title) + " (" + accUnit +")");
                
                dialog = (DialogPreference) getPreferenceScreen().findPreference(getString(R.string.settings_a_stp));  
                dialog.setDialogTitle(getString(R.string.settings_a_stp_dialog_title) + " (" + accUnit +")");
	        }
	        
	        /**
	         * Sets weight units to kg exactly when the distance unit is 0, then saves the flag and
	         * both weights converted from the kg values held by PowerCalculator.
	         */
	        private void recalcMeasuringUnits() {
	        	
	            ApplConfig.setWeightUnitsKg(ApplConfig.getMeasuringUnit()==0);
	            mPreferences.savePreference(getString(R.string.settings_weight_unit), ApplConfig.isWeightUnitsKg());
                mPreferences.savePreference(getString(R.string.settings_power_cyclist_weight), 
                        ApplConfig.formatFloat(ApplConfig.kgToUserWeight(PowerCalculator.getMc()),1,false));
                mPreferences.savePreference(getString(R.string.settings_power_bike_weight), 
                        ApplConfig.formatFloat(ApplConfig.kgToUserWeight(PowerCalculator.getMv()),1,false));
	            
                // This log call is not guarded by the DEBUG flag, unlike the others.
                Log.d(TAG,"cyclist: " + PowerCalculator.getMc() + " | " + 
	            		ApplConfig.formatFloat(ApplConfig.kgToUserWeight(PowerCalculator.getMc()),2,false));
	        }

	        /**
	         * Returning false refuses the new value so the preference keeps its old one; returning
	         * true lets the framework persist it after this method returns.
	         */
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	if (SettingsManager.DEBUG) {
	        	   Log.i(TAG, "onPreferenceChange(" + preference +  ", " + newValue + ")");
	        	}
	            boolean result = true;

	            if (preference.getKey().equals(getString(R.string.settings_vc))) {
	            	try {
	            		// Building the range is the whole check: a string the constructor cannot
	            		// parse throws, and the value is refused.
	            		CoastingSoundRange cd = new CoastingSoundRange((String) newValue);
	            	}catch(Exception e) {
	            		e.printStackTrace();
	            		showError(R.string.validator_vc);
	            		return false;
	            	}
	            }else if (preference.getKey().equals(getString(R.string.settings_cadence_zones))) {
                    try {
                        // Zones are checked the same way as vc and reuse the vc message resource.
                        CadenceSoundRange cd = new CadenceSoundRange((String) newValue);
                    }catch(Exception e) {
                        showError(R.string.validator_vc);
                        return false;
                    }
                }else if (preference.getKey().equals(getString(R.string.settings_airplane_mode_key))) {
	            	// the checkbox is only updated once the user confirms the dialog
	            	createPowerSavingModeDialog((Boolean) newValue, preference, 
                            getPreferenceScreen().getRootAdapter()).show();
	            	// Returning false stops the framework from changing the box; the dialog's OK
	            	// button sets it instead.
	            	return false;
	            	
	            }else if (preference.getKey().equals(getString(R.string.settings_cadence_smooth))) {
                    float val;
                    try {
                        val = Float.parseFloat((String)newValue);
                    } catch (NumberFormatException e) {
                        val = 0;
                    }
                    // The accepted range is (0, 1]: 0.3 passes, while 0, 1.5 and no number are rejected.
                    if ((val <= 0) || (val > 1)) {
                        showError(R.string.validator_cadence_smooth);
                        return false;
                    }
                   
                }else if (preference.getKey().equals(getString(R.string.settings_refresh_rate))) {
                    int val;
                    try {
                        val = Integer.parseInt((String)newValue);
                    } catch (NumberFormatException e) {
                        val = 0;
                    }
                    // Accepted values run from 50 to 1000 inclusive; no number is rejected.
                    if ((val < 50) || (val > 1000)) {
                        showError(R.string.validator_refresh_rate);
                        return false;
                    }
                   
                }
	            else if (preference.getKey().equals(getString(R.string.settings_folder_new))) {
	            	String folder = (String) newValue;
	                try {
	                	
	                	// A false return means the folder already exists; an IOException means the
	                	// name could not be used. In both cases the field is left unchanged.
	                	if (fileManager.createNewSoundFolder(folder))
	                	  refreshSoundFolder();
	                	else {
	                		showError("The folder " + folder + " already exists");
	                		result = false;
	                	}	                	
	                	
	                }catch (IOException e) {
	                	Log.e(TAG,"new folder failed to create", e);
	                	showError("Invalid folder name");
	                	result = false;
	                }

	            }else if (preference.getKey().equals(getString(R.string.settings_folder))) {
	            	// Stored before the dialog is built so its title and message name the newly
	            	// picked folder.
	            	soundFolder = (String) newValue;
	            	createSoundsListDialog().show();	            	
                }else if (preference.getKey().equals(getString(R.string.settings_measuring_unit))) {
                	// Values are parsed as bytes, so "0" selects km and "1" miles.
                	ApplConfig.setMeasuringUnit(Byte.parseByte((String) newValue));
                	// The new unit is committed here, before the rebuild in reset reads the stored
                	// values.
                	preference.getEditor().putString(getString(R.string.settings_measuring_unit), (String) newValue).commit();
                	// Weights are converted first, then reset converts the speed and distance
                	// values and rebuilds the screen.
                	recalcMeasuringUnits();
                	reset();
                	setMeasuringUnits();
                	
                }else if (preference.getKey().equals(getString(R.string.settings_stop_laps))) {
                	
                }else if (preference.getKey().equals(getString(R.string.settings_v_start))) {
                	// The typed value is in user units and is stored internally as km/h; no number
                	// is refused.
                	try {
                	// Typed in the user's unit and stored in km/h: 10 typed in mile mode is
                	// converted through userUnitToKm before it reaches ApplConfig.
                	ApplConfig.setVStart(ApplConfig.userUnitToKm(Float.parseFloat((String) newValue)));
                	} catch (NumberFormatException e) {
                		return false;
                	}
                	// The raw typed text, not the converted speed, is put into the start option
                	// label.
                	initStartSpeed(newValue);
                	
                }else if (preference.getKey().equals(getString(R.string.settings_start))) {
                    // Only option "2" lets the user edit the start speed; any other option greys
                    // it out.
                    boolean enable = (((newValue.toString()).equals("2"))? true: false);
                    Preference p = getPreferenceScreen().findPreference(getString(R.string.settings_v_start));
                    if (p != null)
                    	p.setEnabled(enable);                 
                    ApplConfig.setDelayedStart(Byte.parseByte(newValue.toString()));
                    // refresh the titles after the new value has been stored
                    mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							setMeasuringUnits();							
						}
                    	
                    }, 10);
                    
                    
                }else if (preference.getKey().equals(getString(R.string.settings_power_saving_gps))) {
                	// The GPS state is applied at once to the running lifecycle manager when one
                	// exists.
                	ApplConfig.setGpsEnabled((Boolean)newValue);
                	if (LifecycleManager.INSTANCE != null) {
                	  LifecycleManager.INSTANCE.enableGps(ApplConfig.isGpsEnabled());
                	}
                	
 	            }else if (preference.getKey().equals(getString(R.string.settings_lap))) {
                	ApplConfig.setLapMode(Boolean.parseBoolean(newValue.toString()));
 	            }else if (preference.getKey().equals(getString(R.string.settings_lap_distance))) {
 	            	try {
 	            	// Stored in metres: 2 typed in km mode becomes 1000 * 2 = 2000.
 	            	ApplConfig.setLapDistance(1000 * ApplConfig.userUnitToKm(Float.parseFloat(newValue.toString())));
 	            	} catch (NumberFormatException e) {
 	            		return false;
 	            	}
 	            	setMeasuringUnits();
 	            	
 	            }else if (preference.getKey().equals(getString(R.string.settings_pause_speed))) {
 	            	try {
 	            	// Converted from the user unit to km/h the same way as the start speed.
 	            	ApplConfig.setPauseSpeed(ApplConfig.userUnitToKm(Float.parseFloat((String) newValue)));
 	            	} catch (NumberFormatException e) {
 	            		return false;
 	            	}
 	            	setMeasuringUnits();
 	            	
 	            }else if (preference.getKey().equals(getString(R.string.settings_log_accelerometer_key))) {
                    ApplConfig.setAccelerometerLogOn((Boolean)newValue);             
                    
                }

	            return result;
	        }

	        /**
	         * Enables the start-speed field only in delayed-start mode 2 and relabels both that
	         * field and the third start option with newValue.
	         */
	        private void initStartSpeed(Object newValue) {
	        	boolean enable = (ApplConfig.getDelayedStart() == 2);
                // If the sport has no start-speed field, only the start option list is updated.
                DialogPreference dialog = (DialogPreference) getPreferenceScreen().findPreference(getString(R.string.settings_v_start));
                if (dialog != null) {
                	dialog.setEnabled(enable); 
                
                String unit = getString((ApplConfig.getMeasuringUnit() == 0) ?
                        R.string.unit_kmh: R.string.unit_mph);
                
                dialog.setDialogTitle(getString(R.string.settings_v_start_dialog_title) + " (" + unit +")");
                dialog.setSummary(getString(R.string.settings_v_start_summary).replace("V_Start", ApplConfig.formatSpeed(ApplConfig.getVStart())) + " " + unit); 
                }
                
                // Assumes the start option list is on the screen and its names array has at least
                // three entries.
                ListPreference p = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.settings_start));
                String[] entries = getResources().getStringArray(R.array.settings_start_names);
                String option = entries[2];
                // The third name carries the token V_Start; for newValue "15" that token becomes
                // 15.
                entries[2] = option.replace("V_Start", String.valueOf(newValue));
                if (SettingsManager.DEBUG) {
                  Log.d(TAG, "initStartSpeed():" + newValue);
                }
                p.setEntries(entries);
	        }
	        
	        /**
	         * Returning true marks the click as handled.
	         */
	        public boolean onPreferenceClick(final Preference preference){
	        	if (SettingsManager.DEBUG) {
                  Log.i(TAG, "onPreferenceClick(" + preference + ")");
                }
                boolean result = false;
                if (preference.getKey().equals(getString(R.string.settings_reset))) {
                    createMasterResetDialog().show();
                    result = true;

                } else if (preference.getKey().equals(getString(R.string.settings_power))) {
                	
                	// A valid license opens the power settings; otherwise, with no sensor address
                	// stored the user is asked to connect a sensor, and with a sensor the license
                	// dialog appears.
                	if (ApplConfig.checkLicense()) {
                        Intent intent = new Intent(getActivity(), PowerPreferences.class);
                        startActivity(intent);
                    }else if (ApplConfig.getSensorAddress() == null) {
                    	DataScreen.displayAlert_ConnectPrompt(getActivity()); 
                    }
                    else {
                    	LicenseDialogFragment.newInstance(R.string.message_uncorrect_licence_key,false).show(getFragmentManager(), TAG);
                    }
                    result = true;

                }else if (preference.getKey().equals(getString(R.string.settings_folder_node))) {
                	createSoundsListDialog().show();
                }
                
                return result;
            }
	        
	        
	        /**
	         * The OK button sets the checkbox to the requested mode, which also stores it; Cancel
	         * leaves the box as it was.
	         */
	        private Dialog createPowerSavingModeDialog(  final boolean mode, 
	        		                                    final Preference preference, ListAdapter listAdapter) {

	                return new AlertDialog.Builder(getActivity())
	                .setTitle(R.string.settings_airplane_mode_title)
	                .setMessage(mode ? R.string.settings_airplane_mode_switchon: R.string.settings_airplane_mode_switchoff)
	                .setPositiveButton(R.string.settings_button_ok, new DialogInterface.OnClickListener() {	         

	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	
	                    	((CheckBoxPreference) preference).setChecked(mode);
	                    	
	                    }
	                })
	                .setNegativeButton(R.string.settings_button_cancel, new DialogInterface.OnClickListener() {

	                    public void onClick(DialogInterface dialog, int whichButton) {

	                    }
	                }).create();
	            }
	        
	        /**
	         * Confirming runs masterReset and shows a short toast with its outcome.
	         */
	        private Dialog createMasterResetDialog() {

                return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_reset)

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText(getActivity(),
                         masterReset()?R.string.settings_reset_message_ok:R.string.settings_reset_message_failed,
                                 Toast.LENGTH_SHORT).show();
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int whichButton) {


                    }
                }).setMessage(R.string.settings_reset_message)
                       .create();

            }
	        
	        /**
	         * Cannot be dismissed by back or outside taps; only OK closes it. The message gives
	         * the folder path and the report from checkSoundFolder.
	         */
	        private Dialog createSoundsListDialog() {

	                return new AlertDialog.Builder(getActivity())
	                .setTitle(soundFolder)
	                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

	                    public void onClick(DialogInterface dialog, int whichButton) {

	                    }
	                }).setCancelable(false)
	                       .setMessage("Active VeloTones in " + getString(R.string.default_root_folder) + getString(R.string.default_sound_root_folder) + soundFolder + "\n\n" + fileManager.checkSoundFolder(soundFolder))
	                       .create();

	            }
	        
            /**
             * Clears the file bound to this screen, writes defaults from vc_settings through
             * PreferenceManager with readAgain true, then rebuilds the screen and reattaches
             * listeners.
             */
            private boolean masterReset() {
                final Context context = getActivity().getBaseContext();
                final SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                // clear takes effect at commit, which runs after the defaults have been written.
                preferencesEditor.clear();
                PreferenceManager.setDefaultValues(context, R.xml.vc_settings, true);
                preferencesEditor.commit();
                getPreferenceScreen().removeAll();
                addPreferencesFromResource(viewId);
                setListeners();
                if (SettingsManager.DEBUG) {
                  Log.i(TAG, "masterReset() - OK");
                }
                
                // Returns true on every path, so the reset dialog always reports success.
                return true;
            }
	        
	        /**
	         * Shows a long toast for a message given as a string resource.
	         */
	        private void showError(int messageId) {
	        	Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
	        }
	        
	       /**
	        * Shows a long toast for a message given as literal text.
	        */
	       private void showError(String message) {
	        	Toast.makeText(getActivity(), message,Toast.LENGTH_LONG).show();
	       }
	 }
}

/*
 * Loads the app's stored preferences into static runtime settings and writes selected values back.
 * Settings live in one SharedPreferences file per sport, while the chosen sport and the terms flag
 * live in the default preferences. The constructor opens the file for the stored sport, and
 * setSport switches to another file. readAll passes every stored key through readPreference, which
 * compares the key against resource strings and hands the parsed value to ApplConfig,
 * WatchSettings, Protocol, PowerCalculator, the filter classes or the sensor classes; keys it does
 * not match go on to readPowerSettings. The same per-key path serves change notifications, and a
 * set of static helpers read and write a separate file that does not depend on the sport.
 */
package ac.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import somo.android.ant.AntPreferences;
import somo.android.sensor.SensorConnectionFactory;
import somo.android.sensor.hrm.HrmPreferences;
import somo.android.sensor.metawatch.MetawatchPreferences;
import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.sound.CadenceSoundRange;
import somo.common.sound.CoastingSoundRange;
import somo.common.sound.HeartRateSoundRange;
import somo.common.sound.PowerSoundRange;
import somo.common.view.WatchSettings;
import somo.core.sport.SportManager;
import somo.phone.accelerometer.AccelerometerReader;
import somo.phone.accelerometer.CadenceCalculator;
import somo.phone.accelerometer.DecelerationCurve;
import somo.phone.accelerometer.Level;
import somo.phone.accelerometer.PowerCalculator;
import somo.phone.accelerometer.filter.AccelerometerFilter;
import somo.phone.accelerometer.filter.LowPassFilter;

import vc.core.R;

/**
 * Listens for preference changes so that one edited key can be re-read through the same dispatch
 * readAll uses. An instance must exist before readAll runs, because settings is assigned only by
 * setPreferences during construction.
 */
public class SettingsManager implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "SettingsManager";
	
	/**
	 * Besides logging, this flag gates the accelerometer-log branch in readPreference; with it
	 * off, that key matches nothing and is ignored.
	 */
	public static final boolean DEBUG = ApplConfig.DEBUG;
	public static final boolean DEMO = false;
	
	
	public static final byte APPLICATION_ID_ALPINESPORT = 0;
	public static final byte APPLICATION_ID_VELOCOMPUTER = 1;
	public static final byte APPLICATION_ID = APPLICATION_ID_VELOCOMPUTER;


	/**
	 * Stored in the per-sport file, so each sport keeps its own odometer total.
	 */
	private static final String PREFERENCE_ODOMETER = "odometer";
	/**
	 * Stored in the default preferences, so one acceptance covers every sport.
	 */
	private static final String PREFERENCE_TERMS = "TERMS";
	
	/**
	 * Stored as an int in the default preferences, and its value also names the per-sport file
	 * that setPreferences opens.
	 */
	public static final String PREFERENCE_SPORT = "SPORT";
	public static final String PREFERENCE_SENSOR_NAME = "sensor_name";
	public static final String PREFERENCE_SENSOR_ADDRESS = "sensor_address";
	/**
	 * Applied only while Protocol's table length is still 0; see the matching branch in
	 * readPreference.
	 */
	public static final String PREFERENCE_TABLE_SIZE = "table_size";
	
	/**
	 * settings is replaced by setPreferences whenever the sport changes, and every read and save
	 * other than sport and terms goes through it; defaultSettings stays fixed for the life of the
	 * object.
	 */
	private SharedPreferences settings, defaultSettings;
	private final Context ctx;

	/**
	 * Order matters: defaultSettings must be assigned before getSport, which reads it, and
	 * setPreferences must run before anything touches settings. INSTANCE is set last, so it keeps
	 * its previous value, or null, until construction completes.
	 */
	public SettingsManager(Context ctx){
		this.ctx = ctx;
		SportManager.INSTANCE.loadSportwiseData(ctx);
		defaultSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
		setPreferences(getSport());
		if ( DEBUG ) Log.i(TAG, "SettingsManager(): sport "+getSport()+" loaded");
		INSTANCE = this;
	}

	/**
	 * Holds the most recently constructed manager; it is written only by the constructor.
	 */
	public static SettingsManager INSTANCE;

	/**
	 * Rebuilds all static settings from the current sport's file, then restores the odometer and
	 * fills in the app version if it is still unset.
	 */
	public void readAll() {
		System.out.println(Thread.currentThread().getName()+" readAll(): ");
		Map<String,?> keyValuePairs = settings.getAll();

		Set<String> keys = keyValuePairs.keySet();
		// The weight unit is read ahead of the loop because the weight branches in
		// readPowerSettings convert through the current weight unit, and the map's key order is
		// not fixed.
		readPreference(ctx.getString(R.string.settings_weight_unit));
		// BLE use defaults to true when unset. Availability is taken from the system feature
		// before buildInstance, so the factory has both values when it is built.
		boolean ble = settings.getBoolean(ctx.getString(R.string.settings_sensor_ble),true);
		SensorConnectionFactory.setBleAvailable(ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
		SensorConnectionFactory.buildInstance(ble);

		// Only keys that exist in the file are visited, so the defaults inside readPreference are
		// not used here. A key that was never stored leaves its static setting as it was.
		for(String key: keys){
			// Each key is guarded separately: a malformed number, or a value stored under a
			// different type, throws a RuntimeException that is logged, and the remaining keys
			// still load.
			try {
				readPreference(key);
				if ( DEBUG ) System.out.println(Thread.currentThread().getName() + " " +
						"readAll(): "+ key + " -> "+ keyValuePairs.get(key));
			} catch (RuntimeException e) {
				Log.e(TAG,"failed to read " + key,e);
			}
		}
		// The odometer key has no branch in readPreference, so the loop does not apply it and it
		// is loaded here.
		readOdometer();
		// Filled only once; a version that is already set is kept.
		if ( ApplConfig.getAppVersion() == null ){
			ApplConfig.setAppVersion(getVersionName(ctx));
		}
	}

	/**
	 * Picks the sport's short title as the folder name, for example sport 2 gives the array's
	 * third entry. An index outside the array throws, and the fallback string is used instead.
	 */
	public static String getDefaultSoundFolder(int sport, Context ctx){
		String folder;
		try {
			String[] array = ctx.getResources().getStringArray(R.array.title_sport_short);
			folder = array[sport];
		} catch (Exception e){
			folder = ctx.getString(R.string.title_sport_short_ask);
		}
		return folder;
	}
	
	/**
	 * Returns "8" when the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		String ver = "8";
		try {
			// A ComponentName built from a context takes that context's package name, so the
			// lookup finds the running app's own package.
			ComponentName comp = new ComponentName(context, SettingsManager.class);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			ver = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ver;
	}
	
	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		int ver = 0;
		try {
			ComponentName comp = new ComponentName(context, SettingsManager.class);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			ver = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ver;
	}
	
	/**
	 * Resolves the resource id to its key and returns the stored string, or null when the key is
	 * absent.
	 */
	public String readPreference(int res){
		return settings.getString(ctx.getString(res), null);
	}

	/**
	 * Tests the key against each known preference in turn, and the first equal branch applies.
	 * Defaults are used only when the key is absent from the current sport's file, for example
	 * after a removal notification. Parse errors are not caught except in the branches wrapped in
	 * try.
	 */
	public void readPreference(String key) {
		if ( key.equals(ctx.getString(R.string.settings_measuring_unit))){
			// The unit is stored as a numeric string and parsed to a byte.
			ApplConfig.setMeasuringUnit(Byte.parseByte(settings.getString(key, ctx.getString(R.string.default_measurning_unit))));
		} else if (key.equals(ctx.getString(R.string.settings_weight_unit))){
			ApplConfig.setWeightUnitsKg(settings.getBoolean(key, false));
		} else if ( key.equals(ctx.getString(R.string.settings_folder))){
			// The default folder is derived from the stored sport, so each sport falls back to its
			// own folder.
			String defaultFolder = getDefaultSoundFolder(getSport(),ctx);
			String folder = settings.getString(key, defaultFolder);
			ApplConfig.setSoundFolder(folder);
			if ( DEBUG ) Log.d(TAG,"readPreference(folder): "+folder);
		} else if ( key.equals(ctx.getString(R.string.settings_v0))){
			// sports 3 and 4 store a pace (minutes per unit) instead of a speed
			if ( ApplConfig.getSport() == 3 || ApplConfig.getSport() == 4 ){
				// Example: a stored "5" with measuring unit 0 gives V0 = 60 / 5 = 12. With unit 1
				// the pace first becomes 5 × 0.62137 = 3.10685, giving about 19.31.
				float pace = Float.parseFloat(settings.getString(key, ctx.getString(R.string.default_P0)));
				if ( ApplConfig.getMeasuringUnit() == 1 ){
					pace *= 0.62137f;
				}
				// A pace of zero or below leaves V0 unchanged, which also avoids dividing by zero.
				if ( pace > 0 )
				ApplConfig.setV0(60 / pace);
			} else {
				// Other sports store the value in the user's unit, and it is converted through
				// userUnitToKm; "2" is used when the key is absent.
				ApplConfig.setV0(ApplConfig.userUnitToKm(Float.parseFloat(settings.getString(key, "2"))));
			}
		} else if ( key.equals(ctx.getString(R.string.settings_a0))){
			ApplConfig.setA0(ApplConfig.userUnitToKm(Float.parseFloat(settings.getString(key, "1.5"))));
		} else if ( key.equals(ctx.getString(R.string.settings_v_start))){
			ApplConfig.setVStart(ApplConfig.userUnitToKm(Float.parseFloat(settings.getString(key, ctx.getString(R.string.default_v_start)))));
		} else if ( key.equals(ctx.getString(R.string.settings_a_stp))){
			ApplConfig.setAstp(ApplConfig.userUnitToKm(Float.parseFloat(settings.getString(key, "1.5"))));
		} else if ( key.equals(ctx.getString(R.string.settings_v0_prec))){
			ApplConfig.setV0prec(ApplConfig.userUnitToKm(Float.parseFloat(settings.getString(key, "0.1"))));
		} else if ( key.equals(ctx.getString(R.string.settings_t_sleep))){
			// The stored value is parsed as an int, with 10000 as the default.
			ApplConfig.setT0(Integer.parseInt(settings.getString(key, "10000")));		
		} else if ( key.equals(ctx.getString(R.string.settings_vc_prec))){
			ApplConfig.setVcprec(Float.parseFloat(settings.getString(key, "0.2")));
		} else if ( key.equals(ctx.getString(R.string.settings_vc))){
			try {
			// The default depends on the sport: a pace list for sports 3 and 4, and a speed list
			// for the rest.
			String coasting = settings.getString(key, 
					(ApplConfig.getSport() == 3||ApplConfig.getSport() == 4 )
					? ctx.getString(R.string.default_pacevc) 
							:ctx.getString(R.string.default_vc));
			if ( ApplConfig.getSport() == 3||ApplConfig.getSport() == 4  ){
				// convert the paces into speeds
				StringBuilder sb = new StringBuilder();
				// Scanner reads whitespace-separated floats and stops at the first token that is
				// not a float. For example "6 4" becomes "10.0 15.0", and trim removes the
				// trailing space.
				Scanner scan = new Scanner(coasting);
				while(scan.hasNextFloat()){
					float pace = scan.nextFloat();
					sb.append(60f / pace);
					sb.append(" ");
				}
				coasting = sb.toString().trim();
			}
			// If the string cannot be read or the range cannot be built, the exception is printed
			// and the previous coasting range stays in ApplConfig.
			ApplConfig.setCoastingData(new CoastingSoundRange(coasting));
			} catch (Exception e){
				e.printStackTrace();
			}
		} else if ( key.equals(ctx.getString(R.string.settings_refresh_rate))){
			ApplConfig.setScreenRate(Integer.parseInt(settings.getString(key, ctx.getString(R.string.default_refresh_rate))));
		} else if ( key.equals(ctx.getString(R.string.settings_sensor_rate))){
			ApplConfig.setUpdateDelay(Integer.parseInt(settings.getString(key, ctx.getString(R.string.default_sensor_update_delay))));
		} else if ( key.equals(ctx.getString(R.string.settings_cadence_zones))){
			try {
				// A zone string that cannot be parsed is logged, and the previously set range is
				// kept.
				ApplConfig.setCadenceCondition(new CadenceSoundRange(settings.getString(key, ctx.getString(R.string.default_cadence_zones))));
			} catch (Exception e){
				Log.e(TAG,"readPreference("+key+")",e);
			}
		} else if ( key.equals(ctx.getString(R.string.settings_hr_zones))){
			try {
				ApplConfig.setHeartRateSoundRange(new HeartRateSoundRange(settings.getString(key, settings.getString(key, ctx.getString(R.string.default_hr_zones)))));
			} catch (Exception e){
				Log.e(TAG,"readPreference("+key+")",e);
			}
		} else if ( key.equals(ctx.getString(R.string.settings_power_zones))){
			try {
				ApplConfig.setPowerSoundRange(new PowerSoundRange(settings.getString(key, settings.getString(key, ctx.getString(R.string.default_power_zones)))));
			} catch (Exception e){
				Log.e(TAG,"readPreference("+key+")",e);
			}
		} else if ( key.equals(ctx.getString(R.string.settings_cadence_axis))){
			// The axis is stored as a byte string and defaults to "2".
			CadenceCalculator.setDefaultAxis(Byte.parseByte(settings.getString(key, "2")));
				
		} else if ( key.equals(ctx.getString(R.string.settings_speed_source))){
			ApplConfig.setSpeedSource(Byte.parseByte(settings.getString(key,String.valueOf(1))));
		} else if ( key.equals(ctx.getString(R.string.settings_tracking))){
			ApplConfig.setTracking(settings.getBoolean(key, true));
		} else if ( key.equals(ctx.getString(R.string.settings_sound))){
			// The default is the current state, so an absent key leaves sounds as they are.
			ApplConfig.setSoundsOn(settings.getBoolean(key, ApplConfig.isSoundsOn()));
		} else if ( key.equals(ctx.getString(R.string.settings_sound_cadence_key))){
			ApplConfig.setSoundsCadenceOn(settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.default_sound_cadence))));
		} else if ( key.equals(ctx.getString(R.string.settings_sound_speed_key))){
			ApplConfig.setSoundsSpeedOn(settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.default_sound_speed))));
		} else if ( key.equals(ctx.getString(R.string.settings_sound_hr_key))){
			ApplConfig.setSoundsHeartRateOn(settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.default_sound_hr))));
		} else if ( key.equals(ctx.getString(R.string.settings_sound_power_key))){
			ApplConfig.setSoundsPowerOn(settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.default_sound_power))));
		} else if ( key.equals(ctx.getString(R.string.settings_sound_repeat_cadence_key))){
			ApplConfig.setRepeatCadence(Integer.parseInt(settings.getString(key, ctx.getString(R.string.default_sound_repeat_cadence))));
		} else if ( key.equals(ctx.getString(R.string.settings_sound_repeat_hr_key))){
			ApplConfig.setRepeatHeartRate(Integer.parseInt(settings.getString(key, ctx.getString(R.string.default_sound_repeat_hr))));
		} else if ( key.equals(ctx.getString(R.string.settings_sound_repeat_speed_key))){
			ApplConfig.setRepeatSpeed(Integer.parseInt(settings.getString(key, ctx.getString(R.string.default_sound_repeat_speed))));
		} else if ( key.equals(ctx.getString(R.string.settings_sound_repeat_speed_key))){
			ApplConfig.setRepeatSpeed(Integer.parseInt(settings.getString(key, ctx.getString(R.string.default_sound_repeat_speed))));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_auto_scroll_key))){
			WatchSettings.setAutoScroll(settings.getBoolean(key, true));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_scroll_delay_key))){
			WatchSettings.setScrollDelay(Integer.parseInt(settings.getString(key, Integer.toString(1000))));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_text_colour_key))){
			// The colours are read with getInt, so they must be stored as ints, unlike most values
			// here, which are strings.
			WatchSettings.setTextColour(settings.getInt(key,0xFFFC4C02 ));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_background_colour_key))){
			WatchSettings.setBackgroundColour(settings.getInt(key,0xFF00003E ));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_header_colour_key))){
			WatchSettings.setHeaderColour(settings.getInt(key,0xFFAAAAAA ));
			
		} else if ( key.equals(ctx.getString(R.string.settings_watch_speed_spot_key))){
			// Each watch statistic key passes its own power-of-two flag, from 1 up to 4096,
			// together with whether it is shown. The defaults show only the spot values of speed,
			// cadence, heart rate and power.
			WatchSettings.editStatsShown(1, settings.getBoolean(key, true));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_speed_average_key))){
			WatchSettings.editStatsShown(2, settings.getBoolean(key, false));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_speed_max_key))){
			WatchSettings.editStatsShown(4, settings.getBoolean(key, false));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_distance_spot_key))){
			WatchSettings.editStatsShown(8, settings.getBoolean(key, false));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_cadence_spot_key))){
			WatchSettings.editStatsShown(16, settings.getBoolean(key, true));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_cadence_average_key))){
			WatchSettings.editStatsShown(32, settings.getBoolean(key, false));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_cadence_max_key))){
			WatchSettings.editStatsShown(64, settings.getBoolean(key, false));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_heartrate_spot_key))){
			WatchSettings.editStatsShown(128, settings.getBoolean(key, true));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_heartrate_average_key))){
			WatchSettings.editStatsShown(256, settings.getBoolean(key, false));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_heartrate_max_key))){
			WatchSettings.editStatsShown(512, settings.getBoolean(key, false));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_power_spot_key))){
			WatchSettings.editStatsShown(1024, settings.getBoolean(key, true));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_power_average_key))){
			WatchSettings.editStatsShown(2048, settings.getBoolean(key, false));
		} else if ( key.equals(ctx.getString(R.string.settings_watch_power_max_key))){
			WatchSettings.editStatsShown(4096, settings.getBoolean(key, false));
		} else if ( key.equals(ctx.getString(R.string.settings_log))){
			ApplConfig.setLogOn(settings.getBoolean(key, true));
		} else if ( key.equals(ctx.getString(R.string.settings_background))){
			// The colour scheme is parsed from a byte string, and the default comes from a
			// resource.
			ApplConfig.setColorScheme(Byte.parseByte(settings.getString(key, ctx.getString(R.string.settings_background_bow))));
		} else if ( key.equals(ctx.getString(R.string.settings_dimming))){
			ApplConfig.setDimming(settings.getBoolean(key, true));
		} else if ( key.equals(ctx.getString(R.string.settings_cadence_filter))){
			CadenceCalculator.setAccelerometerRange(Float.parseFloat(settings.getString(key, ctx.getString(R.string.default_cadence_filter))));
		} else if ( key.equals(ctx.getString(R.string.settings_cadence_smooth))){
			CadenceCalculator.setSmoothRatio(Float.parseFloat(settings.getString(key, "0.3")));
		} else if ( key.equals(ctx.getString(R.string.settings_accelerometer_zero_g_key))){
			// The stored value is multiplied by 9.81, so the default "0.5" gives 4.905.
			CadenceCalculator.setZeroG(9.81f * Float.parseFloat(settings.getString(key, "0.5")));
		} else if ( DEBUG && key.equals(ctx.getString(R.string.settings_log_accelerometer_key))){
			ApplConfig.setAccelerometerLogOn(settings.getBoolean(ctx.getString(R.string.settings_log_accelerometer_key), ApplConfig.isAccelerometerLogOn()));
		} else if ( key.equals(PREFERENCE_SENSOR_NAME)){
			ApplConfig.setSensorName(settings.getString(PREFERENCE_SENSOR_NAME, null));
		} else if ( key.equals(PREFERENCE_SENSOR_ADDRESS)){
			ApplConfig.setSensorAddress(settings.getString(PREFERENCE_SENSOR_ADDRESS, null));
		} else if ( key.equals(ctx.getString(R.string.settings_sensor_wheel_ratio))){
			// The wheel factor is stored as a string, the same form saveSensorCalibration writes,
			// and defaults to 667.
			ApplConfig.setWheelFactor(Integer.parseInt(settings.getString(ctx.getString(R.string.settings_sensor_wheel_ratio),String.valueOf(667))));
			if ( DEBUG ) Log.d(TAG, "wheel ratio: "+ ApplConfig.getWheelFactor());
		} else if ( key.equals(ctx.getString(R.string.settings_start))){
			ApplConfig.setDelayedStart(Byte.parseByte(settings.getString(key, ctx.getString(R.string.settings_start_default))));
		} else if ( key.equals(ctx.getString(R.string.settings_stop))){
			boolean keyValue = settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.settings_stop_default)));
			ApplConfig.setStopMode(keyValue);
		} else if ( key.equals(ctx.getString(R.string.settings_stop_laps))){
			ApplConfig.setStopLaps(Integer.parseInt(settings.getString(key, ctx.getString(R.string.default_stop_laps))));
		} else if ( key.equals(ctx.getString(R.string.settings_lap))){
			boolean keyValue = settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.settings_lap_default)));
			ApplConfig.setLapMode(keyValue);
		} else if ( key.equals(ctx.getString(R.string.settings_lap_distance))){
			// The value is converted with userUnitToKm and then multiplied by 1000; for example, a
			// converted 1.5 becomes 1500.
			ApplConfig.setLapDistance(1000f * ApplConfig.userUnitToKm(Float.parseFloat(settings.getString(key, ctx.getString(R.string.default_lap_distance)))));
		} else if ( key.equals(ctx.getString(R.string.settings_pause))){
			boolean keyValue = settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.settings_pause_default)));
			ApplConfig.setPauseMode(keyValue);
		} else if ( key.equals(ctx.getString(R.string.settings_pause_speed))){
			ApplConfig.setPauseSpeed(ApplConfig.userUnitToKm(Float.parseFloat(settings.getString(key, ctx.getString(R.string.default_pause_speed)))));
		} else if ( key.equals(ctx.getString(R.string.settings_sensor_averaging_advanced))){
			ApplConfig.setAdvancedAveraging(settings.getBoolean(key, false));
		} else if ( key.equals(ctx.getString(R.string.settings_sensor_averaging_points))){
			Protocol.setAverageSpeedInterval(Integer.parseInt(settings.getString(key, String.valueOf(Protocol.getAverageSpeedInterval()))));
		} else if ( key.equals(ctx.getString(R.string.settings_csc_cadence_averaging_points))){
			CadenceCalculator.setCadenceAveragingInterval(Integer.parseInt(settings.getString(key, String.valueOf(CadenceCalculator.getCadenceAveragingInterval()))));
		} else if ( key.equals(ctx.getString(R.string.settings_sensor_cutoff_factor))){
			Protocol.setAvgCutoffFactor(Integer.parseInt(settings.getString(key, ctx.getString(R.string.default_sensor_cutoff_factor))));
		} else if ( key.equals(ctx.getString(R.string.csc_hub_sensor_rate))){
			ApplConfig.setHubSensorRate(Byte.parseByte(settings.getString(key,"1")));
		} else if ( key.equals(ctx.getString(R.string.csc_crank_sensor_rate))){
			ApplConfig.setCrankSensorRate(Byte.parseByte(settings.getString(key,"1")));
		} else if ( key.equals(ctx.getString(R.string.settings_gear_crankset))){
			ApplConfig.setTrackCrankset(Integer.parseInt(settings.getString(key, ctx.getString(R.string.default_gear_crankset))));
		} else if ( key.equals(ctx.getString(R.string.settings_gear_cog))){
			ApplConfig.setTrackCog(Integer.parseInt(settings.getString(key, ctx.getString(R.string.default_gear_cog))));
		} else if ( key.equals(ctx.getString(R.string.settings_gear_use)) && getSport() == 6 ){
			ApplConfig.setUseGearCadence(settings.getBoolean(key, true));
		} else if ( key.equals(ctx.getString(R.string.settings_sensor_protocol))){
			// The static field is written directly; it defaults to true.
			Protocol.PROTOCOL_STREAMING = settings.getBoolean(key, true);
		} else if ( key.equals(HrmPreferences.PREFERENCE_NAME)){
			ApplConfig.setHrmName(settings.getString(key, null));
		} else if ( key.equals(HrmPreferences.PREFERENCE_ADDRESS)){
			ApplConfig.setHrmAddress(settings.getString(key, null));
		} else if ( key.equals(MetawatchPreferences.PREFERENCE_NAME)){
			MetawatchPreferences.setMetawatchName(settings.getString(key, null));
		} else if ( key.equals(MetawatchPreferences.PREFERENCE_ADDRESS)){
			MetawatchPreferences.setMetawatchAddress(settings.getString(key, null));
		} else if ( key.equals(ctx.getString(R.string.settings_sensor_calibration_distance))){
			ApplConfig.setCalibrationDistance(Float.parseFloat(settings.getString(key, ctx.getString(R.string.default_calibration_distance))));
		} else if ( key.equals(ctx.getString(R.string.settings_sensor_earth_fix_rate))){
			ApplConfig.setEarthFieldCorrectionRate(Byte.parseByte(settings.getString(key, String.valueOf(ApplConfig.getEarthFieldCorrectionRate()))));
		} else if ( key.equals(SettingsManager.PREFERENCE_TABLE_SIZE)){
			// Only the first value read takes effect. If a stored "200" is read while the length
			// is 0, the length becomes 200, and a later change to "150" is ignored while the
			// length stays nonzero.
			if ( Protocol.getTableLength() == 0 )
				Protocol.setTableLength(Integer.parseInt(settings.getString(key, "120")));
		} else if ( key.equals(ctx.getString(R.string.settings_power_saving_gps))){
			ApplConfig.setGpsEnabled(settings.getBoolean(key, ApplConfig.isGpsEnabled()));
		} else {
			// Keys not matched above are passed on; readPowerSettings silently ignores any key it
			// does not know.
			readPowerSettings(key);
		}
	}
	
	/**
	 * Handles the power, grade, filter, deceleration and ANT keys. Many of its defaults are the
	 * current static values, so an absent key leaves that value unchanged.
	 */
	private void readPowerSettings(String key) {
		if ( key.equals(ctx.getString(R.string.settings_power_motion_mode))){
			PowerCalculator.setTrainerMode(settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.settings_power_motion_mode_default))));
		} else if ( key.equals(ctx.getString(R.string.settings_power_cyclist_weight))){
			// The default weight is converted from kg into the user's weight unit and formatted,
			// so it is in the same unit as a stored value. The result is then converted back to
			// kg, which relies on the weight unit already being set.
			float weight = Float.parseFloat(settings.getString(key, ApplConfig.formatFloat(ApplConfig.kgToUserWeight(Float.parseFloat(ctx.getString(R.string.default_cyclist_weight))))));
			PowerCalculator.setMc(ApplConfig.userWeightToKg(weight));
		} else if ( key.equals(ctx.getString(R.string.settings_power_bike_weight))){
			float weight = Float.parseFloat(settings.getString(key, ApplConfig.formatFloat(ApplConfig.kgToUserWeight(Float.parseFloat(ctx.getString(R.string.default_bike_weight))))));
			PowerCalculator.setMv(ApplConfig.userWeightToKg(weight));
		} else if ( key.equals(ctx.getString(R.string.settings_power_accelerometer_buffer))){
			int buffLength = 
				Integer.parseInt(settings.getString(key, ctx.getString(R.string.default_accelerometer_buffer)));
			// The filter is rebuilt only when the length actually changes, so re-reading an
			// unchanged value costs nothing.
			if ( buffLength != ApplConfig.getAccelerometerSmoothLength()){
				ApplConfig.setAccelerometerSmoothLength(buffLength);
				AccelerometerReader.updateFilter();
			}
		} else if ( key.equals(ctx.getString(R.string.settings_power_grade_cutoff))){
			PowerCalculator.setGradeCutoff(Float.parseFloat(settings.getString(key, ctx.getString(R.string.settings_power_grade_cutoff))));
		} else if ( key.equals(ctx.getString(R.string.settings_power_use_grade))){
			PowerCalculator.setIncludeGradeInPower(settings.getBoolean(key, ApplConfig.isEnableGrade()));
		} else if ( key.equals(ctx.getString(R.string.settings_power_use_phone_acc))){
			// True selects accelerometer source 1, and false selects source 2.
			ApplConfig.setAccelerometerSource(settings.getBoolean(key, false) ? (byte) 1 : (byte) 2);
		} else if ( key.equals(ctx.getString(R.string.settings_power_smoothing_buffer))){
			// The value is stored in seconds and held in milliseconds. The default divides the
			// current interval by 1000, and integer division truncates: 2500 ms becomes "2" and
			// then 2000 ms.
			PowerCalculator.setPowerAvgInterval(Integer.parseInt(settings.getString(key, String.valueOf(PowerCalculator.getPowerAvgInterval()/1000))) * 1000);
		} else if ( key.equals(ctx.getString(R.string.settings_grade_smoothing_buffer))){
			PowerCalculator.setGradeAvgInterval(Integer.parseInt(settings.getString(key, String.valueOf(PowerCalculator.getGradeAvgInterval()/1000))) * 1000);
		} else if ( key.equals(ctx.getString(R.string.settings_power_grade_calibration))){
			// When the key is absent, the default is the string form of a newly created
			// Level.Value.
			Level.restoreZeroLevelValue(settings.getString(key, new Level.Value().toString()));
		} else if ( key.equals(ctx.getString(R.string.settings_power_grade_sign_calibration))){
			Level.setGradeDirection(settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.settings_power_grade_sign_calibration))));
		} else if ( key.equals(ctx.getString(R.string.settings_power_deceleration_mode))){
			PowerCalculator.setResistanceFittingMode(Integer.parseInt(settings.getString(key, ctx.getString(R.string.settings_power_deceleration_mode_default))));
		} else if ( key.equals(ctx.getString(R.string.settings_power_deceleration_use_presets))){
			PowerCalculator.setUsePresets(settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.default_power_deceleration_use_presets))));
		} else if ( key.equals(ctx.getString(R.string.settings_power_averaging_srm))){
			PowerCalculator.POWER_AVERAGING_SRM_LIKE = settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.default_power_averaging_srm)));
		} else if ( key.equals(ctx.getString(R.string.settings_power_acc_impact))){
			// The static field is written directly; it defaults to "1".
			PowerCalculator.accelerationImpact = Float.parseFloat(settings.getString(key, "1"));
		} else if ( key.equals(ctx.getString(R.string.settings_accelerometer_rate))){
			ApplConfig.setAccelerometerRate(Integer.parseInt(settings.getString(key, String.valueOf(ApplConfig.getAccelerometerRate()))));
		} else if ( key.equals(ctx.getString(R.string.settings_grade_filter))){
			int filterType = Integer.parseInt(settings.getString(key, String.valueOf(AccelerometerFilter.FILTER_TYPE)));
			// As with the buffer length, the filter is rebuilt only when the filter type changes.
			if ( filterType != AccelerometerFilter.FILTER_TYPE ){
				AccelerometerFilter.FILTER_TYPE = filterType;
				AccelerometerReader.updateFilter();
			}
		} else if ( key.equals(ctx.getString(R.string.settings_grade_filter_lowpass_rate))){
			// The low-pass parameters below are written straight to static fields, and each one
			// defaults to its current value.
			LowPassFilter.RATE = Float.parseFloat(settings.getString(key, String.valueOf(LowPassFilter.RATE)));
		} else if ( key.equals(ctx.getString(R.string.settings_grade_filter_lowpass_cutoff))){
			LowPassFilter.CUTOFF_FREQUENCY = Float.parseFloat(settings.getString(key, String.valueOf(LowPassFilter.CUTOFF_FREQUENCY)));
		} else if ( key.equals(ctx.getString(R.string.settings_grade_filter_lowpass_adaptive))){
			LowPassFilter.ADAPTIVE = settings.getBoolean(key, LowPassFilter.ADAPTIVE);
		} else if ( key.equals(ctx.getString(R.string.settings_grade_filter_lowpass_tolerance))){
			LowPassFilter.TOLERANCE = Float.parseFloat(settings.getString(key, String.valueOf(LowPassFilter.TOLERANCE)));
		} else if ( key.equals(ctx.getString(R.string.settings_grade_filter_lowpass_noise_att))){
			LowPassFilter.NOISE_ATTENUATION = Float.parseFloat(settings.getString(key, String.valueOf(LowPassFilter.NOISE_ATTENUATION )));
		} else if ( key.equals(ctx.getString(R.string.settings_power_a))){
			// The curve coefficients are handled the same way: written directly, with the current
			// value as the default.
			DecelerationCurve.A = Float.parseFloat(settings.getString(key, String.valueOf(DecelerationCurve.A)));
		} else if ( key.equals(ctx.getString(R.string.settings_power_b))){
			DecelerationCurve.B = Float.parseFloat(settings.getString(key, String.valueOf(DecelerationCurve.B)));
		} else if ( key.equals(ctx.getString(R.string.settings_power_c))){
			DecelerationCurve.C = Float.parseFloat(settings.getString(key, String.valueOf(DecelerationCurve.C)));
		} else if ( key.equals(ctx.getString(R.string.settings_ant_enable))){
			// Enabling ANT defaults to false; the per-sensor ANT flags take their defaults from
			// resources.
			AntPreferences.setEnableAnt(settings.getBoolean(key, false));
		} else if ( key.equals(ctx.getString(R.string.settings_ant_enable_power))){
			AntPreferences.setEnablePower(settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.default_ant_enable_power))));
		} else if ( key.equals(ctx.getString(R.string.settings_ant_enable_speed))){
			AntPreferences.setEnableSpeed(settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.default_ant_enable_speed))));
		} else if ( key.equals(ctx.getString(R.string.settings_ant_enable_cadence))){
			AntPreferences.setEnableCadence(settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.default_ant_enable_cadence))));
		} else if ( key.equals(ctx.getString(R.string.settings_ant_enable_speedcadence))){
			AntPreferences.setEnableSpeedCadence(settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.default_ant_enable_speedcadence))));
		} else if ( key.equals(ctx.getString(R.string.settings_ant_enable_hrm))){
			AntPreferences.setEnableHrm(settings.getBoolean(key, Boolean.parseBoolean(ctx.getString(R.string.default_ant_enable_hrm))));
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The value is re-read from the current sport's file rather than from the
		// sharedPreferences argument, and parse errors are not caught here.
		readPreference(key);

	}

	/**
	 * Writes to the current sport's file, so it must be called before setSport if the total
	 * belongs to the sport being left. commit writes synchronously.
	 */
	public void dumpOdometer() {
		final SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(PREFERENCE_ODOMETER, Protocol.getTotalDistance());
		editor.commit();
	}

	public void readOdometer() {
		// The total defaults to 0 when nothing is stored.
		Protocol.setTotalDistance(settings.getFloat(PREFERENCE_ODOMETER, 0f));
	}

	public boolean isTermsAccepted(){
		// Reads from the default preferences, not the per-sport file.
		return defaultSettings.getBoolean(PREFERENCE_TERMS, false);
	}
	
	public void termsAccepted(){
		final SharedPreferences.Editor editor = defaultSettings.edit();
		editor.putBoolean(PREFERENCE_TERMS, true);
		editor.commit();
	}
	
	public boolean getAirplaneMode(){
		// Read from the per-sport file, defaulting to false.
		return settings.getBoolean(ctx.getString(R.string.settings_airplane_mode_key), false);
	}
	
	public byte getSport(){
		// The stored int is narrowed to a byte. The default comes from a resource parsed with
		// Integer.valueOf, which throws NumberFormatException if that string is not numeric.
		byte sport = (byte) defaultSettings.getInt(PREFERENCE_SPORT,Integer.valueOf(ctx.getString(R.string.settings_sport_option_default)));
		if ( DEBUG ) Log.i(TAG,"getSport(): "+(int)sport);
		return sport;
	}

	public String getSensorAddress(String key) {
		// The key is supplied by the caller; the result is null when the key is absent.
		return settings.getString(key, null);
	}
	
	public void setSport(byte sport){
		// The sport is written before the file switch because setPreferences reads it back through
		// getSport to pick the default sound folder.
		final SharedPreferences.Editor editor = defaultSettings.edit();
		editor.putInt(PREFERENCE_SPORT, sport);
		editor.commit();
		setPreferences(sport);
	}
	
	// each sport keeps its settings in a preference file named after its index
	private void setPreferences(byte sport){
		// Only the sound folder is reloaded here. Other static settings keep the values from the
		// previous file until readAll or a change notification reads them again.
		settings = ctx.getSharedPreferences(String.valueOf(sport), Context.MODE_PRIVATE);
		ApplConfig.setSport(sport);
		ApplConfig.setSoundFolder(settings.getString(ctx.getString(R.string.settings_folder), getDefaultSoundFolder(getSport(),ctx)));
		if ( DEBUG ) Log.i(TAG,"setPreferences(): "+(int)sport);
	}
	
	/**
	 * Updates ApplConfig and the file together, under the same keys that readPreference reads.
	 */
	public void saveSensor(String sensorName, String sensorAddress){
		final SharedPreferences.Editor editor = settings.edit();
		ApplConfig.setSensorName(sensorName);
		ApplConfig.setSensorAddress(sensorAddress);
		editor.putString(SettingsManager.PREFERENCE_SENSOR_NAME, sensorName);
		editor.putString(SettingsManager.PREFERENCE_SENSOR_ADDRESS, sensorAddress);
		editor.commit();
	}
	
	public void saveSensorCalibration(int wheelFactor){
		final SharedPreferences.Editor editor = settings.edit();
		ApplConfig.setWheelFactor(wheelFactor);
		// The perimeter is the wheel factor multiplied by pi and rounded: 667 gives 2095.4, stored
		// as 2095.
		int perimeter = (int) Math.round(wheelFactor * Math.PI);
		editor.putString(ctx.getString(R.string.settings_sensor_wheel_ratio),String.valueOf(wheelFactor));
		editor.putString(ctx.getString(R.string.settings_sensor_perimeter),String.valueOf(perimeter));
		editor.commit();
	}

	public void saveSensorCalibrationPerimeter(int perimeter) {
		Log.d(TAG,"saveSensorCalibrationPerimeter("+perimeter+")");
		final SharedPreferences.Editor editor = settings.edit();
		// This is the reverse of the previous method: 2096 / pi = 667.17, which rounds to 667. The
		// perimeter itself is stored exactly as given.
		int wheelFactor = (int)Math.round(perimeter / Math.PI);
		ApplConfig.setWheelFactor(wheelFactor);
		editor.putString(ctx.getString(R.string.settings_sensor_wheel_ratio),String.valueOf(wheelFactor));
		editor.putString(ctx.getString(R.string.settings_sensor_perimeter),String.valueOf(perimeter));
		editor.commit();
	}

	/**
	 * Writes to the current sport's file; commit returns only after the write completes.
	 */
	public void savePreference(String key, String value) {
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public String readStringPreference(String key) {
		// Returns null when the key is absent.
		return settings.getString(key, null);
	}
	public String readStringPreference(String key, String defaultValue) {
		return settings.getString(key, defaultValue);
	}
	public float readFloatPreference(String key, float defaultValue) {
		// Throws if the key holds a value that is not a float, as SharedPreferences does for any
		// type mismatch.
		return settings.getFloat(key, defaultValue);
	}
	public boolean readBooleanPreference(String key) {
		// Returns false when the key is absent.
		return settings.getBoolean(key, false);
	}

	public void savePreference(String key, boolean value) {
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * The delay is set first, and then each current averaging interval is passed back to its own
	 * setter, so those setters run with the new delay in place.
	 */
	public void onSensorRateChange(int delay) {
		ApplConfig.setUpdateDelay(delay);
		Protocol.setAverageSpeedInterval(Protocol.getAverageSpeedInterval());
		PowerCalculator.setGradeAvgInterval(PowerCalculator.getGradeAvgInterval());
		PowerCalculator.setPowerAvgInterval(PowerCalculator.getPowerAvgInterval());
	}

	void onSensorAvgChange(int newValue){
		// Package-private; it forwards the new speed averaging interval to Protocol without saving
		// it.
		Protocol.setAverageSpeedInterval(newValue);
	}


	// application-wide preferences, independent of the selected sport
	public static void saveSharedPreference(String key, String value){
		// Requires LifecycleManager.applicationContext to be set. The file name is fixed, so these
		// values are shared across every sport.
		Context context = LifecycleManager.applicationContext;
		SharedPreferences settings = context.getSharedPreferences("VELOCOMPUTER_SHARED_PREF", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Same as the string version, but stores an int.
	 */
	public static void saveSharedPreference(String key, int value){
		Context context = LifecycleManager.applicationContext;
		SharedPreferences settings = context.getSharedPreferences("VELOCOMPUTER_SHARED_PREF", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Named separately from the other overloads; it stores a long.
	 */
	public static void saveSharedLongPreference(String key, long value){
		Context context = LifecycleManager.applicationContext;
		SharedPreferences settings = context.getSharedPreferences("VELOCOMPUTER_SHARED_PREF", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	/**
	 * Same as the string version, but stores a boolean.
	 */
	public static void saveSharedPreference(String key, boolean value){
		Context context = LifecycleManager.applicationContext;
		SharedPreferences settings = context.getSharedPreferences("VELOCOMPUTER_SHARED_PREF", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static String loadSharedStringPreference(String key){
		Context context = LifecycleManager.applicationContext;
		// Returns null when the key is absent.
		return context.getSharedPreferences("VELOCOMPUTER_SHARED_PREF", Context.MODE_PRIVATE).getString(key, null);
	}

	public static int loadSharedIntPreference(String key, int defaultValue){
		Context context = LifecycleManager.applicationContext;
		// Returns the caller's default when the key is absent.
		return context.getSharedPreferences("VELOCOMPUTER_SHARED_PREF", Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public static long loadSharedLongPreference(String key, long defaultValue){
		Context context = LifecycleManager.applicationContext;
		return context.getSharedPreferences("VELOCOMPUTER_SHARED_PREF", Context.MODE_PRIVATE).getLong(key, defaultValue);
	}
	
	public static boolean loadSharedBooleanPreference(String key, boolean defaultValue){
		Context context = LifecycleManager.applicationContext;
		return context.getSharedPreferences("VELOCOMPUTER_SHARED_PREF", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	@SuppressWarnings("deprecation")
	public static void setSharedPreferencesName(PreferenceActivity pa){

		Context ctx = pa;
		SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
		int sport = defaultSettings.getInt(PREFERENCE_SPORT,Integer.valueOf(ctx.getString(R.string.settings_sport_option_default)));
		pa.getPreferenceManager().setSharedPreferencesName(String.valueOf(sport));
	}
	
	@SuppressWarnings("deprecation")
	public static void setSharedPreferencesName(PreferenceFragment pa){

		// Uses the application context rather than the fragment's, so it requires
		// LifecycleManager.applicationContext to be set before it is called.
		Context ctx = LifecycleManager.applicationContext;
		SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
		int sport = defaultSettings.getInt(PREFERENCE_SPORT,Integer.valueOf(ctx.getString(R.string.settings_sport_option_default)));
		pa.getPreferenceManager().setSharedPreferencesName(String.valueOf(sport));
	}
}

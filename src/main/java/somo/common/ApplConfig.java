/*
 * Keeps every setting in static fields that last for the process, holding their defaults until the
 * setters are called, and turns internal values into the user's units and display text. Each unit
 * helper reads measuringUnit or weightUnitsKg at call time, so a unit change reformats every later
 * value without converting anything stored. ApplicationUpdater reads the speed source, getVStart
 * and the pause speed on each motion sample, so changes to them apply from the next sample.
 * Per-device BLE properties live in one shared SensorProperties map keyed by address.
 */
package somo.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import somo.common.sound.CadenceSoundRange;
import somo.common.sound.CoastingSoundRange;
import somo.common.sound.HeartRateSoundRange;
import somo.common.sound.PowerSoundRange;

/**
 * Static configuration of the application, filled from the settings by
 * {@code SettingsManager.readPreference}, with the unit conversions and formatting the screens use
 * and the licence check. Internal units: km/h, metres, kg and milliseconds.
 */
public class ApplConfig {

	public static boolean DEBUG = false;
	/**
	 * checkLicense returns this as is; it starts false, so the licence check fails until other
	 * code sets it true.
	 */
	public static boolean LICENCE_VALID = false;
	/**
	 * One instance for the process; its map is keyed by whatever string callers pass, so a raw
	 * address and its purifyAddress form are different keys.
	 */
	public static SensorProperties sensorProperties = new SensorProperties();

	/**
	 * Miles per kilometre: 10 km times this is 6.2137 mi, and dividing converts back.
	 */
	private static final float KM_TO_MI = 0.62137f;
	/**
	 * Pounds per kilogram: 70 kg times this is about 154.3 lbs.
	 */
	private static final float KG_TO_LBS = 2.20462f;

	private static byte sport = 5;
	/**
	 * 0 is metric; the conversions and formats below test only for 0, so any other value makes
	 * them all use miles and feet.
	 */
	private static byte measuringUnit = 0;
	/**
	 * false makes kgToUserWeight and userWeightToKg work in pounds.
	 */
	private static boolean weightUnitsKg = true;
	/**
	 * With 1, ApplicationUpdater sends every motion sample to the trip stats and the speed sounds;
	 * any other value lets only the provider whose id equals it update the trip stats, and no
	 * sample goes to the speed sounds.
	 */
	private static byte speedSource = 1;
	private static byte accelerometerSource = 1;
	private static int accelerometerRate = 10;
	private static int accelerometerSmoothLength = 5;
	private static String appVersion;
	/**
	 * ApplicationUpdater calls onV0Signal for each motion sample whose speed is at or above
	 * getVStart, so the default 5 fires at 5.0 km/h but not at 4.9.
	 */
	private static float v0 = 2f, a0 = 1.5f, vStart = 5f, astp = 1.5f, v0prec = 0.1f, vcprec = 0.2f;
	private static int t0 = 10000;
	/**
	 * Each sound range is built from a text default and replaced whole by its setter, so code
	 * still holding an old range object keeps the old values.
	 */
	private static CoastingSoundRange coastingData = new CoastingSoundRange("15 25 35");
	private static CadenceSoundRange cadenceCondition = new CadenceSoundRange("60 80 100");
	private static HeartRateSoundRange heartRateSoundRange = new HeartRateSoundRange("120 150 170");
	private static PowerSoundRange powerSoundRange = new PowerSoundRange("150 250 350");
	/**
	 * Both in ms, as their setters name them.
	 */
	private static int screenRate = 500;
	private static int updateDelay = 500;
	private static boolean tracking = true;
	private static boolean soundsOn = true, soundsCadenceOn = true, soundsSpeedOn = true, soundsHeartRateOn = true, soundsPowerOn = true;
	/**
	 * In seconds, as the setters name them.
	 */
	private static int repeatCadence = 10, repeatHeartRate = 10, repeatSpeed = 10, repeatPower = 10;
	private static boolean logOn = true;
	private static boolean accelerometerLogOn = false;
	private static byte colorScheme = 0;
	private static boolean dimming = true;
	/**
	 * Stored as given; setSensorAddress does not call purifyAddress, so the form depends on the
	 * caller.
	 */
	private static String sensorName, sensorAddress;
	/**
	 * Read by getCircumference as the wheel diameter in mm.
	 */
	private static int wheelFactor = 667;
	private static byte delayedStart = 0;
	private static boolean stopMode, lapMode, pauseMode;
	private static int stopLaps;
	/**
	 * Metres and km/h; ApplicationUpdater passes true to onPauseSpeedSignal for each motion sample
	 * below pauseSpeed, so with 3 a speed of 2.9 signals a pause and 3.0 does not.
	 */
	private static float lapDistance = 1000f, pauseSpeed = 3f;
	private static boolean advancedAveraging;
	private static byte hubSensorRate = 1, crankSensorRate = 1;
	private static int trackCrankset = 48, trackCog = 15;
	private static boolean useGearCadence;
	private static String hrmName, hrmAddress;
	private static float calibrationDistance = 100f;
	private static byte earthFieldCorrectionRate = 0;
	private static boolean gpsEnabled = true;
	private static boolean enableGrade;
	private static String firmwareVersion;
	private static String soundFolder, dataFolder, magneticTableFile;

	/** Properties read from BLE devices, by device address. */
	public static class SensorProperties {
		/**
		 * Each value map is stored as passed, not copied, so later changes the caller makes to it
		 * show through here.
		 */
		private final Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();

		/**
		 * Returns null for an address never put or since removed.
		 */
		public Map<String, String> getProperties(String address) {
			return properties.get(address);
		}

		/**
		 * A second put for the same address replaces its whole map rather than merging the two.
		 */
		public void put(String address, Map<String, String> values) {
			properties.put(address, values);
		}

		/**
		 * Removing an address that is not present changes nothing.
		 */
		public void remove(String address) {
			properties.remove(address);
		}
	}

	/** A distance converted to the unit named by its modifier: 0 m, 1 km, 2 ft, 4 mi. */
	public static class FormattedDistance {
		/**
		 * Already formatted text such as "1.24"; the unit is carried only by modifier.
		 */
		private final String distance;
		private final int modifier;

		public FormattedDistance(String distance, int modifier) {
			this.distance = distance;
			this.modifier = modifier;
		}

		public String getDistance() {
			return distance;
		}

		public int getModifier() {
			return modifier;
		}

		@Override
		public String toString() {
			// Any modifier other than 1, 2 or 4 prints as metres, so formatDistance's 0 gives e.g.
			// "850 m".
			switch (modifier) {
			case 1: return distance + " km";
			case 2: return distance + " ft";
			case 4: return distance + " mi";
			default: return distance + " m";
			}
		}
	}

	// ---------------------------------------------------------------- licence

	/** Passes only after a key was accepted, which sets LICENCE_VALID. */
	public static boolean checkLicense() {
		return LICENCE_VALID;
	}

	/** The key scheme is not part of this code: no key is accepted. */
	public static boolean checkLicenseKey(String sensorAddress, String key) {
		return false;
	}

	public static String purifyAddress(String address) {
		// Removes the colons and upper-cases with Locale.US so the result does not depend on the
		// device language: "a1:b2" gives "A1B2"; a null address throws NullPointerException.
		return address.replace(":", "").toUpperCase(Locale.US);
	}

	// ---------------------------------------------------------------- units and formats

	public static float kmToUserUnit(float km) {
		// Any nonzero unit gives miles: 10 km returns 6.2137.
		return measuringUnit == 0 ? km : km * KM_TO_MI;
	}

	public static float userUnitToKm(float value) {
		// Inverse of kmToUserUnit: 6.2137 mi gives back 10 km; metric values pass through.
		return measuringUnit == 0 ? value : value / KM_TO_MI;
	}

	public static float kgToUserWeight(float kg) {
		// With pounds chosen, 70 kg returns about 154.32.
		return weightUnitsKg ? kg : kg * KG_TO_LBS;
	}

	public static float userWeightToKg(float weight) {
		// Divides by the same factor, so a round trip returns the input up to float rounding.
		return weightUnitsKg ? weight : weight / KG_TO_LBS;
	}

	public static String formatFloat(float value) {
		// Float.toString form: 12.5f gives "12.5", whole values keep ".0", and values of 1e7 or
		// more switch to exponent form such as "1.0E7".
		return String.valueOf(value);
	}

	public static String formatFloat(float value, int fractionDigits, boolean grouping) {
		// Locale.US fixes '.' as the decimal point and ',' as the group separator whatever the
		// device locale.
		java.text.NumberFormat nf = java.text.NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(grouping);
		// A minimum of zero drops trailing zeros: (12.50f, 2, false) gives "12.5", and (1234.567f,
		// 2, true) gives "1,234.57", with NumberFormat's default half-even rounding.
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(fractionDigits);
		return nf.format(value);
	}

	public static String formatSpeed(float kmh) {
		// One decimal in the user's unit: 25 km/h shows "25.0", or "15.5" when miles are chosen.
		return String.format(Locale.US, "%.1f", kmToUserUnit(kmh));
	}

	/** With autoUnit, metres below one km (or feet below one mile) stay in the small unit. */
	public static FormattedDistance formatDistance(float metres, boolean autoUnit) {
		// Metric: with autoUnit, 850 m gives ("850", 0); otherwise, or from 1000 m up, km with two
		// decimals, so 1500 m gives ("1.50", 1) and 850 m without autoUnit gives ("0.85", 1).
		if (measuringUnit == 0) {
			if (autoUnit && metres < 1000f) {
				return new FormattedDistance(String.valueOf(Math.round(metres)), 0);
			}
			return new FormattedDistance(String.format(Locale.US, "%.2f", metres / 1000f), 1);
		}
		// Imperial: the switch point is one mile, about 1609 m, so 1000 m (0.62 mi) shows as
		// ("3281", 2) in feet, while 2000 m gives ("1.24", 4).
		float miles = metres / 1000f * KM_TO_MI;
		if (autoUnit && miles < 1f) {
			return new FormattedDistance(String.valueOf(Math.round(metres * 3.28084f)), 2);
		}
		return new FormattedDistance(String.format(Locale.US, "%.2f", miles), 4);
	}

	public static String formatDistanceToKmMi(float metres) {
		// Up to three decimals with no grouping: 1234 m gives "1.234 km", and 1000 m gives "1 km"
		// because trailing zeros are dropped.
		return formatFloat(kmToUserUnit(metres / 1000f), 3, false) + (measuringUnit == 0 ? " km" : " mi");
	}

	/** The odometer in whole km (or miles). */
	public static String formatOdometer(float totalDistance) {
		// The cast truncates rather than rounds: 12999 m gives "12", and 20000 m in miles (12.43)
		// also gives "12".
		return String.valueOf((long) kmToUserUnit(totalDistance / 1000f));
	}

	public static String formatTime(long millis) {
		// Whole seconds only; leftover ms are dropped.
		long s = millis / 1000;
		// Hours do not wrap at a day: 3725000 ms gives "1:02:05", and 90000 s gives "25:00:00".
		return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	/** The first digits after the decimal point, e.g. (12.37f, 1) gives "3". */
	public static String getFractionPart(float value, int digits) {
		// Rounds before cutting, so (12.96f, 1) formats "13.0" and returns "0"; abs drops the
		// sign.
		String s = String.format(Locale.US, "%." + digits + "f", Math.abs(value));
		// With digits 0 there is no point, indexOf gives -1, and the whole rounded number is
		// returned, e.g. "13".
		return s.substring(s.indexOf('.') + 1);
	}

	/** Wheel circumference in mm; the wheel factor is the diameter in mm. */
	public static float getCircumference() {
		// With the default 667 this is about 2095.4 mm.
		return (float) (wheelFactor * Math.PI);
	}

	public static boolean isMetric() {
		// Same test as the conversions: only 0 counts as metric.
		return measuringUnit == 0;
	}

	// ---------------------------------------------------------------- settings

	public static byte getSport() { return sport; }
	/**
	 * The setters below store values as given, with no range checks, and each value lasts for the
	 * process until it is set again.
	 */
	public static void setSport(byte sport) { ApplConfig.sport = sport; }
	public static byte getMeasuringUnit() { return measuringUnit; }
	/**
	 * Takes effect on the next conversion or format call; values already stored are not converted.
	 */
	public static void setMeasuringUnit(byte unit) { measuringUnit = unit; }
	public static boolean isWeightUnitsKg() { return weightUnitsKg; }
	public static void setWeightUnitsKg(boolean kg) { weightUnitsKg = kg; }
	public static byte getSpeedSource() { return speedSource; }
	/**
	 * Read by ApplicationUpdater on every motion sample, so a change applies from the next sample.
	 */
	public static void setSpeedSource(byte source) { speedSource = source; }
	public static byte getAccelerometerSource() { return accelerometerSource; }
	public static void setAccelerometerSource(byte source) { accelerometerSource = source; }
	public static int getAccelerometerRate() { return accelerometerRate; }
	public static void setAccelerometerRate(int rate) { accelerometerRate = rate; }
	public static int getAccelerometerSmoothLength() { return accelerometerSmoothLength; }
	public static void setAccelerometerSmoothLength(int length) { accelerometerSmoothLength = length; }
	public static String getAppVersion() { return appVersion; }
	public static void setAppVersion(String version) { appVersion = version; }
	public static float getV0() { return v0; }
	public static void setV0(float kmh) { v0 = kmh; }
	public static float getA0() { return a0; }
	public static void setA0(float value) { a0 = value; }
	public static float getVStart() { return vStart; }
	public static void setVStart(float kmh) { vStart = kmh; }
	public static float getAstp() { return astp; }
	public static void setAstp(float value) { astp = value; }
	public static void setV0prec(float value) { v0prec = value; }
	public static void setVcprec(float value) { vcprec = value; }
	public static void setT0(int ms) { t0 = ms; }
	public static CoastingSoundRange getCoastingData() { return coastingData; }
	public static void setCoastingData(CoastingSoundRange range) { coastingData = range; }
	public static CadenceSoundRange getCadenceCondition() { return cadenceCondition; }
	public static void setCadenceCondition(CadenceSoundRange range) { cadenceCondition = range; }
	public static HeartRateSoundRange getHeartRateSoundRange() { return heartRateSoundRange; }
	public static void setHeartRateSoundRange(HeartRateSoundRange range) { heartRateSoundRange = range; }
	public static PowerSoundRange getPowerSoundRange() { return powerSoundRange; }
	public static void setPowerSoundRange(PowerSoundRange range) { powerSoundRange = range; }
	public static int getScreenRate() { return screenRate; }
	public static void setScreenRate(int ms) { screenRate = ms; }
	public static int getUpdateDelay() { return updateDelay; }
	public static void setUpdateDelay(int ms) { updateDelay = ms; }
	public static boolean isTracking() { return tracking; }
	public static void setTracking(boolean on) { tracking = on; }
	public static boolean isSoundsOn() { return soundsOn; }
	public static void setSoundsOn(boolean on) { soundsOn = on; }
	public static boolean isSoundsCadenceOn() { return soundsCadenceOn; }
	public static void setSoundsCadenceOn(boolean on) { soundsCadenceOn = on; }
	public static boolean isSoundsSpeedOn() { return soundsSpeedOn; }
	public static void setSoundsSpeedOn(boolean on) { soundsSpeedOn = on; }
	public static boolean isSoundsHeartRateOn() { return soundsHeartRateOn; }
	public static void setSoundsHeartRateOn(boolean on) { soundsHeartRateOn = on; }
	public static boolean isSoundsPowerOn() { return soundsPowerOn; }
	public static void setSoundsPowerOn(boolean on) { soundsPowerOn = on; }
	public static int getRepeatCadence() { return repeatCadence; }
	public static void setRepeatCadence(int seconds) { repeatCadence = seconds; }
	public static int getRepeatHeartRate() { return repeatHeartRate; }
	public static void setRepeatHeartRate(int seconds) { repeatHeartRate = seconds; }
	public static int getRepeatSpeed() { return repeatSpeed; }
	public static void setRepeatSpeed(int seconds) { repeatSpeed = seconds; }
	public static int getRepeatPower() { return repeatPower; }
	public static boolean isLogOn() { return logOn; }
	public static void setLogOn(boolean on) { logOn = on; }
	public static boolean isAccelerometerLogOn() { return accelerometerLogOn; }
	public static void setAccelerometerLogOn(boolean on) { accelerometerLogOn = on; }
	public static void setColorScheme(byte scheme) { colorScheme = scheme; }
	public static boolean isDimming() { return dimming; }
	public static void setDimming(boolean on) { dimming = on; }
	public static String getSensorName() { return sensorName; }
	public static void setSensorName(String name) { sensorName = name; }
	public static String getSensorAddress() { return sensorAddress; }
	/**
	 * No purifyAddress is applied, so lookups in sensorProperties must use the same form the
	 * caller stored.
	 */
	public static void setSensorAddress(String address) { sensorAddress = address; }
	public static int getWheelFactor() { return wheelFactor; }
	/**
	 * getCircumference reflects the new value at once.
	 */
	public static void setWheelFactor(int factor) { wheelFactor = factor; }
	public static byte getDelayedStart() { return delayedStart; }
	public static void setDelayedStart(byte mode) { delayedStart = mode; }
	public static void setStopMode(boolean on) { stopMode = on; }
	public static boolean isStopMode() { return stopMode; }
	public static void setStopLaps(int laps) { stopLaps = laps; }
	public static int getStopLaps() { return stopLaps; }
	public static void setLapMode(boolean on) { lapMode = on; }
	public static boolean isLapMode() { return lapMode; }
	public static float getLapDistance() { return lapDistance; }
	public static void setLapDistance(float metres) { lapDistance = metres; }
	public static void setPauseMode(boolean on) { pauseMode = on; }
	public static boolean isPauseMode() { return pauseMode; }
	public static float getPauseSpeed() { return pauseSpeed; }
	/**
	 * Compared with the km/h speed of each motion sample in ApplicationUpdater.
	 */
	public static void setPauseSpeed(float kmh) { pauseSpeed = kmh; }
	public static boolean isAdvancedAveraging() { return advancedAveraging; }
	public static void setAdvancedAveraging(boolean on) { advancedAveraging = on; }
	public static byte getHubSensorRate() { return hubSensorRate; }
	public static void setHubSensorRate(byte rate) { hubSensorRate = rate; }
	public static byte getCrankSensorRate() { return crankSensorRate; }
	public static void setCrankSensorRate(byte rate) { crankSensorRate = rate; }
	public static void setTrackCrankset(int teeth) { trackCrankset = teeth; }
	public static void setTrackCog(int teeth) { trackCog = teeth; }
	public static void setUseGearCadence(boolean on) { useGearCadence = on; }
	public static String getHrmName() { return hrmName; }
	public static void setHrmName(String name) { hrmName = name; }
	public static String getHrmAddress() { return hrmAddress; }
	public static void setHrmAddress(String address) { hrmAddress = address; }
	public static float getCalibrationDistance() { return calibrationDistance; }
	public static void setCalibrationDistance(float metres) { calibrationDistance = metres; }
	public static byte getEarthFieldCorrectionRate() { return earthFieldCorrectionRate; }
	public static void setEarthFieldCorrectionRate(byte rate) { earthFieldCorrectionRate = rate; }
	public static boolean isGpsEnabled() { return gpsEnabled; }
	public static void setGpsEnabled(boolean on) { gpsEnabled = on; }
	public static boolean isEnableGrade() { return enableGrade; }
	public static void setEnableGrade(boolean on) { enableGrade = on; }
	public static String getFirmwareVersion() { return firmwareVersion; }
	public static void setFirmwareVersion(String version) { firmwareVersion = version; }
	public static String getSoundFolder() { return soundFolder; }
	public static void setSoundFolder(String folder) { soundFolder = folder; }
	public static void setDataFolder(String folder) { dataFolder = folder; }
	public static void setMagneticTableFile(String fileName) { magneticTableFile = fileName; }
}

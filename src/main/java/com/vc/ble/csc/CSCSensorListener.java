/*
 * Turns the wheel and cadence broadcasts of the CSC sensor services into samples of a single data
 * provider for the session. init() creates and registers the provider, registers a local broadcast
 * receiver and starts the sensor connector, and destroy() undoes these steps. The receiver updates
 * one MotionData and one CadenceData in place for each broadcast, so the provider's observer
 * receives the same two objects every time.
 */
package com.vc.ble.csc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import ac.core.LifecycleManager;

import com.vc.ble.profile.BleSensorsConnector;

import somo.common.data.CadenceData;
import somo.common.data.DataProvider;
import somo.common.data.MotionData;

/**
 * The CSC sensors of a session: at init the paired sensors are reconnected, and the wheel and
 * cadence data their services broadcast become motion and cadence samples of a data provider.
 */
public class CSCSensorListener {

	public static final CSCSensorListener INSTANCE = new CSCSensorListener();

	public static final String HUB = "BLE_HUB_SENSOR", CRANK = "BLE_CRANK_SENSOR", SEAT = "BLE_SEAT_SENSOR";
	public static final List<String> SUPPORTED_DEVICES = Arrays.asList(HUB, CRANK, SEAT);
	public static final Map<String, Class<?>> SERVICES = new HashMap<String, Class<?>>();
	/**
	 * Only the three plain device types have a service, while the three REV keys open the same
	 * screens as their plain counterparts.
	 */
	public static final Map<String, Class<?>> ACTIVITIES = new HashMap<String, Class<?>>();
	static {
		SERVICES.put(HUB, CscHubSensorService.class);
		SERVICES.put(CRANK, CscCrankSensorService.class);
		SERVICES.put(SEAT, CscSeatSensorService.class);
		ACTIVITIES.put(HUB, CscHubActivity.class);
		ACTIVITIES.put(CRANK, CscCrankActivity.class);
		ACTIVITIES.put(SEAT, CscSeatActivity.class);
		ACTIVITIES.put("BLE_HUBREV_SENSOR", CscHubActivity.class);
		ACTIVITIES.put("BLE_CRANKREV_SENSOR", CscCrankActivity.class);
		ACTIVITIES.put("BLE_SEATREV_SENSOR", CscSeatActivity.class);
	}

	static final String WHEEL_DATA = "no.nordicsemi.android.nrftoolbox.csc.BROADCAST_WHEEL_DATA";
	static final String CADENCE_DATA = "no.nordicsemi.android.nrftoolbox.csc.BROADCAST_CADENCE_RAW_DATA";
	static final String EXTRA = "no.nordicsemi.android.nrftoolbox.csc.";
	public static final int PROVIDER_ID = 5;

	private Context context;
	private Provider provider;

	/** The provider of the CSC samples. */
	static class Provider extends DataProvider {
		final MotionData motion = new MotionData();
		final CadenceData cadence = new CadenceData();
		/**
		 * Time in ms of the previous wheel broadcast, 0 until the first one arrives.
		 */
		long lastWheel;

		Provider() {
			super(LifecycleManager.INSTANCE.getDataProviderManager(), PROVIDER_ID);
		}

		@Override
		public void start() {
			// start() and stop() only flip the started flag; the receiver sends samples whenever
			// the provider is set, whatever the flag.
			started = true;
		}

		@Override
		public void stop() {
			started = false;
		}
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			final Provider p = provider;
			if (p == null) {
				return;
			}
			if (WHEEL_DATA.equals(intent.getAction())) {
				final long now = System.currentTimeMillis();
				// The wheel sample time is the ms since the previous wheel broadcast, 1000 for the
				// first and at least 1; broadcasts at 10000 and 10250 give 250.
				final int time = p.lastWheel == 0 ? 1000 : (int) (now - p.lastWheel);
				p.lastWheel = now;
				p.motion.setTime(Math.max(1, time));
				p.motion.setSpeed(intent.getFloatExtra(EXTRA + "EXTRA_SPEED", 0));
				p.motion.setDistance(intent.getFloatExtra(EXTRA + "EXTRA_DISTANCE", 0));
				p.getDataProviderObserver().dataUpdated(p, p.motion);
			} else {
				// Any action other than wheel data is treated as cadence, the only other action
				// the filter admits.
				final int period = intent.getIntExtra(EXTRA + "EXTRA_CADENCE_PERIOD", 0);
				final float revolutions = intent.getFloatExtra(EXTRA + "EXTRA_CADENCE_REVOLUTIONS", 0);
				// Period per revolution, rounded: a period of 1500 over 2.5 revolutions gives 600,
				// and 2.5 rounds to 3 clicks. With no revolutions the period is 0.
				p.cadence.setCadencePeriod(revolutions > 0 ? Math.round(period / revolutions) : 0);
				p.cadence.setCadenceClicks((byte) Math.round(revolutions));
				p.cadence.setTime(period);
				p.getDataProviderObserver().dataUpdated(p, p.cadence);
			}
		}
	};

	private CSCSensorListener() {
	}

	public void init(Context context) {
		this.context = context;
		provider = new Provider();
		LifecycleManager.INSTANCE.getDataProviderManager().addDataProvider(provider);
		provider.start();
		IntentFilter filter = new IntentFilter(WHEEL_DATA);
		filter.addAction(CADENCE_DATA);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		BleSensorsConnector.INSTANCE.initBluetooth();
	}

	public void destroy() {
		// The receiver is unregistered only after init() has run, since init() is what sets
		// context.
		if (context != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
			BleSensorsConnector.INSTANCE.stop();
		}
		if (provider != null) {
			provider.stop();
			provider = null;
		}
	}
}

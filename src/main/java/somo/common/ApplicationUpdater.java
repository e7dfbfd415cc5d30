package somo.common;

import java.util.Arrays;
import java.util.Collection;

import somo.common.data.AccelerometerData;
import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;

/**
 * Hands the ride data to the connection handler: each motion sample of the speed source goes to
 * the trip stats, which count it while a lap log runs (the GPS, provider 2, publishes only as
 * source 2), the wheel sensor's also to the speed sounds (the GPS plays its own); each gives the
 * start and pause signals; a pedal stroke gives the pedal signal; the sensor's accelerometer
 * samples go to its reader.
 */
public class ApplicationUpdater implements DataProviderSubscriber {

	private final ConnectableApplicationHandler handler;

	public ApplicationUpdater(ConnectableApplicationHandler handler) {
		this.handler = handler;
	}

	@Override
	public void dataUpdated(DataBean bean, DataProvider provider) {
		switch (bean.getType()) {
		case 1:
			int source = ApplConfig.getSpeedSource();
			if (source == 1 || provider.getId() == source) {
				handler.updateTripStats();
			}
			if (source == 1) {
				handler.updateSoundListener();
			}
			float v = Protocol.getVelocity();
			if (v >= ApplConfig.getVStart()) {
				handler.onV0Signal();
			}
			handler.onPauseSpeedSignal(v < ApplConfig.getPauseSpeed());
			break;
		case 3:
			handler.handleUpdateAccelerometer((AccelerometerData) bean);
			break;
		case 5:
			if (Protocol.CadenceStats.getCurrentCadence() > 0) {
				handler.onPedalSignal();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public Collection<Integer> getDataTypes() {
		return Arrays.asList(1, 3, 5);
	}

	@Override
	public int getOrder() {
		return 1;
	}
}

package somo.common.control;

import java.util.Arrays;
import java.util.Collection;

import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;

/**
 * Auto-lap: with the lap mode on, a new lap starts each time the ride covers the lap distance;
 * with the stop mode on, the ride stops after the set number of laps.
 */
public class DistanceListener implements DataProviderSubscriber {

	public static final DistanceListener INSTANCE = new DistanceListener();

	private StartCommandListener listener;
	private float lapStart;

	private DistanceListener() {
	}

	public void setListener(StartCommandListener listener) {
		this.listener = listener;
	}

	@Override
	public void dataUpdated(DataBean bean, DataProvider provider) {
		StartCommandListener l = listener;
		if (l == null || !Protocol.isStarted()) {
			return;
		}
		float distance = Protocol.getDistance();
		if (distance < lapStart) {
			lapStart = 0;
		}
		if (ApplConfig.isLapMode() && ApplConfig.getLapDistance() > 0 && distance - lapStart >= ApplConfig.getLapDistance()) {
			lapStart += ApplConfig.getLapDistance();
			if (ApplConfig.isStopMode() && ApplConfig.getStopLaps() > 0 && Protocol.getLap() >= ApplConfig.getStopLaps()) {
				l.doStop();
			} else {
				l.doLap();
			}
		}
	}

	@Override
	public Collection<Integer> getDataTypes() {
		return Arrays.asList(1);
	}

	@Override
	public int getOrder() {
		return 4;
	}
}

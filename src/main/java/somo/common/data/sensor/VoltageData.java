package somo.common.data.sensor;

import somo.common.Protocol;
import somo.common.data.ApplicationData;
import somo.common.data.DataBean;

/**
 * The battery voltage the sensor reports (type 9); merging stores it as the battery level.
 */
public class VoltageData implements DataBean {

	private static final long serialVersionUID = 1L;

	/** The coin cell of the sensor: empty at 2.0 V, full at 3.0 V. */
	private static final int EMPTY_MV = 2000, FULL_MV = 3000;

	private int millivolts;

	public void setVoltage(int millivolts) { this.millivolts = millivolts; }

	@Override
	public int getType() {
		return 9;
	}

	@Override
	public boolean merge(ApplicationData applicationData) {
		if (isValid()) {
			int level = (millivolts - EMPTY_MV) * 100 / (FULL_MV - EMPTY_MV);
			Protocol.setBatteryLevel(Math.max(0, Math.min(100, level)));
		}
		return true;
	}

	@Override
	public boolean isValid() {
		return millivolts > 0;
	}
}

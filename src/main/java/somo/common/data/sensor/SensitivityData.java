/*
 * Holds the sensitivity the sensor reports. merge always publishes it, but isValid is true only
 * once a value of zero or more is set, since the field starts at -1.
 */
package somo.common.data.sensor;

import somo.common.data.ApplicationData;
import somo.common.data.DataBean;

/**
 * The sensitivity the sensor reports (type 12).
 */
public class SensitivityData implements DataBean {

	private static final long serialVersionUID = 1L;

	private int sensitivity = -1;

	public int getSensitivity() { return sensitivity; }
	public void setSensitivity(int value) { sensitivity = value; }

	@Override
	public int getType() {
		return 12;
	}

	@Override
	public boolean merge(ApplicationData applicationData) {
		return true;
	}

	@Override
	public boolean isValid() {
		return sensitivity >= 0;
	}
}

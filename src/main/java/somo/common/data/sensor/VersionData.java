/*
 * Holds the sensor's firmware version string. merge always publishes it, while isValid stays false
 * until setVersion is given a non-null string.
 */
package somo.common.data.sensor;

import somo.common.data.ApplicationData;
import somo.common.data.DataBean;

/**
 * The firmware version the sensor reports (type 11).
 */
public class VersionData implements DataBean {

	private static final long serialVersionUID = 1L;

	private String version;

	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }

	@Override
	public int getType() {
		return 11;
	}

	@Override
	public boolean merge(ApplicationData applicationData) {
		return true;
	}

	@Override
	public boolean isValid() {
		return version != null;
	}
}

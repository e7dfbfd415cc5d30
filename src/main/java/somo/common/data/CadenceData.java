/*
 * Holds one cadence sample from the sensor. Merging turns its crank period into the current
 * cadence in rpm, stores it in Protocol, and always publishes the bean.
 */
package somo.common.data;

import somo.common.Protocol;

/**
 * A cadence sample of the sensor (type 5): crank clicks and the crank period in ms.
 */
public class CadenceData implements DataBean {

	private static final long serialVersionUID = 1L;

	private int cadencePeriod;
	private byte cadenceClicks;
	private int time;

	public void setCadencePeriod(int period) { cadencePeriod = period; }
	public void setCadenceClicks(byte clicks) { cadenceClicks = clicks; }
	public void setTime(int ms) { time = ms; }

	public byte getCadenceClicks() {
		return cadenceClicks;
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public boolean merge(ApplicationData applicationData) {
		// Rpm is 60000 ms per minute divided by the period in ms, rounded; a 480 ms period gives
		// 125. A period of 0 or less gives 0 instead of dividing by zero.
		Protocol.CadenceStats.setCurrentCadence(cadencePeriod > 0 ? Math.round(60000f / cadencePeriod) : 0);
		return true;
	}

	@Override
	public boolean isValid() {
		return cadencePeriod >= 0;
	}
}

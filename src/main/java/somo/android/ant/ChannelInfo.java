package somo.android.ant;

/**
 * What a channel is: its ANT+ device type, the app's type code and device number, and whether it
 * is open.
 */
public class ChannelInfo {

	public final int deviceType;
	public final int antDeviceType;
	public final int deviceNumber;
	public boolean open;

	public ChannelInfo(int deviceType, int antDeviceType, int deviceNumber) {
		this.deviceType = deviceType;
		this.antDeviceType = antDeviceType;
		this.deviceNumber = deviceNumber;
	}

	@Override
	public String toString() {
		return "ChannelInfo{type=" + deviceType + ", ant=" + antDeviceType + ", device=" + deviceNumber + ", open=" + open + "}";
	}
}

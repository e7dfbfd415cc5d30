/*
 * Base for cadence display items. It colours them as disconnected while the crank sensor is not
 * connected and as normal otherwise, before every update. A single static subscriber for data
 * types 8 and 5 records the time of the latest data, and all instances share it. getFormattedValue
 * gives subclasses a bounded text form.
 */
package somo.android.layout;

import ac.core.LifecycleManager;

import android.widget.TextView;

import com.vc.ble.profile.BleSensorsConnector;

import java.util.Arrays;
import java.util.Collection;

import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;

public abstract class AbstractCadenceScreenItem extends ScreenItem {

	private final static long MAX_UPDATE_DELAY = 2000;

	/**
	 * Static, so it is shared by every cadence item and written from the subscriber callback.
	 */
	private static long lastDataTimestamp;
	
	static DataProviderSubscriber updateListener = new DataProviderSubscriber() {
		
		@Override
		public void dataUpdated(DataBean dataBean, DataProvider provider) {
			lastDataTimestamp = System.currentTimeMillis();
		}
		
		@Override
		public Collection<Integer> getDataTypes() {
			return Arrays.asList(8, 5);
		}

		@Override
		public int getOrder() {
			return 2;
		}
	};
	
	static {
		// Runs once, when the class is first initialised, so the LifecycleManager's data provider
		// manager must exist by then.
		LifecycleManager.INSTANCE.getDataProviderManager().
			registerDataProviderSubscriber(updateListener);
	}
	
	public AbstractCadenceScreenItem(TextView value) {
		super(value);
	}

	public AbstractCadenceScreenItem(TextView caption, TextView value) {
		super(caption, value);
	}
	private int obtainColorStyle() {
		int colorStyle = COLOR_STYLE_NORMAL;
		if(!BleSensorsConnector.INSTANCE.isCrankConnected()) {
			colorStyle = COLOR_STYLE_DISCONNECTED;
		} else if(System.currentTimeMillis() - lastDataTimestamp < MAX_UPDATE_DELAY) {
			// current color will not change
		}
		return colorStyle;
	}
	
	@Override
	public void onBeforeUpdate() {
		setColorStyle(obtainColorStyle());
	}

	protected String getFormattedValue(int cadenceValue) {
		// Values outside 0..999 show "-", so -1 and 1000 both become "-" while 999 stays "999".
		return (cadenceValue <= 999 && cadenceValue >= 0) ? String.valueOf(cadenceValue) : "-";
	}
}

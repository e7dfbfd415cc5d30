package somo.android.layout;

import ac.core.LifecycleManager;

import android.widget.TextView;

import com.vc.ble.profile.BleSensorsConnector;

import java.util.Arrays;
import java.util.Collection;

import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;

/**
 * Base class for items fed by motion data. The value colour reflects the hub connection.
 */
public abstract class MotionScreenItem extends ScreenItem {

	private static final long MAX_UPDATE_DELAY = 2000L;

	/**
	 * Shared by all motion items and refreshed by any update of data type 8 or 1.
	 */
	private static long lastDataTimestamp;
	
	static DataProviderSubscriber updateListener = new DataProviderSubscriber() {
		
		@Override
		public void dataUpdated(DataBean updateFeature, DataProvider provider) {
			lastDataTimestamp = System.currentTimeMillis();			
		}
		
		@Override
		public int getOrder() {
			return 2;
		}
		
		@Override
		public Collection<Integer> getDataTypes() {
			return Arrays.asList(new Integer[]{8, 1});
		}
	};
	
	static {
		LifecycleManager.INSTANCE.getDataProviderManager().registerDataProviderSubscriber(updateListener);
	}
	
	/**
	 * Returns -10092544 while the hub is disconnected and -242686 otherwise. The freshness check
	 * assigns the same value as the default.
	 */
	private int obtainColorStyle() {
		int i = -242686;
		if(!BleSensorsConnector.INSTANCE.isHubConnected()) {
			i = -10092544;
		} else  {
			if((System.currentTimeMillis() - lastDataTimestamp) < MAX_UPDATE_DELAY) {
				i = -242686;
			}
		}
		return i;
	}

	public MotionScreenItem(TextView caption) {
		super(caption);

	}
	
	public MotionScreenItem(TextView caption, TextView value) {
		super(caption, value);

	}

	@Override
	public void onBeforeUpdate() {
		setColorStyle(obtainColorStyle());
	}
	
}

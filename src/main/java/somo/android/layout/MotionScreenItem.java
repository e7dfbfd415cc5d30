/*
 * Base class for items fed by motion data. A single static subscriber, registered when the class
 * is first initialised, stamps the time of every update for data types 8 and 1. Before each
 * update, every subclass derives its colour style from the hub connection and the age of that
 * shared timestamp.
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

public abstract class MotionScreenItem extends ScreenItem {

	private static final long MAX_UPDATE_DELAY = 2000L;

	/**
	 * Shared by all subclasses and starts at 0, so items stay in the timed-out style until the
	 * first data arrives.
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
	 * Returns COLOR_STYLE_DISCONNECTED while the hub is disconnected, COLOR_STYLE_NORMAL for fresh
	 * data and COLOR_STYLE_TIMED_OUT otherwise, which is the same colour.
	 */
	private int obtainColorStyle() {
		int i = COLOR_STYLE_TIMED_OUT;
		if(!BleSensorsConnector.INSTANCE.isHubConnected()) {
			i = COLOR_STYLE_DISCONNECTED;
		} else  {
			// Data stamped 1500 ms ago gives the normal style; data stamped 2500 ms ago keeps the
			// timed-out style.
			if((System.currentTimeMillis() - lastDataTimestamp) < MAX_UPDATE_DELAY) {
				i = COLOR_STYLE_NORMAL;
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

/*
 * Base for heart rate display items. A single static subscriber for data type 4, registered once
 * at class initialisation, stamps the time of the latest data. Before each update the item is
 * styled as disconnected until that stamp has been set at least once, and normal after.
 */
package somo.android.layout;

import ac.core.LifecycleManager;

import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;

public abstract class AbstractHRScreenItem extends ScreenItem {

	private final static long MAX_UPDATE_DELAY = 2000;

	private static long lastDataTimestamp;
	
	static DataProviderSubscriber updateListener = new DataProviderSubscriber() {
		
		@Override
		public void dataUpdated(DataBean dataBean, DataProvider provider) {
			lastDataTimestamp = System.currentTimeMillis();
		}
		
		@Override
		public Collection<Integer> getDataTypes() {
			return Arrays.asList(4);
		}

		@Override
		public int getOrder() {
			return 2;
		}
	};
	
	static {
		LifecycleManager.INSTANCE.getDataProviderManager().
			registerDataProviderSubscriber(updateListener);
	}
	
	public AbstractHRScreenItem(TextView value) {
		super(value);
	}

	public AbstractHRScreenItem(TextView caption, TextView value) {
		super(caption, value);
	}
	
	private int obtainColorStyle() {
		int colorStyle = COLOR_STYLE_NORMAL;

		// Zero only until the first heart rate data arrives; from then on this branch is never
		// taken again.
		if(lastDataTimestamp == 0) {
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
}

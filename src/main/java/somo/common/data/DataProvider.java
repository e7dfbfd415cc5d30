package somo.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the data sources. A provider holds the beans it publishes and the observer it publishes
 * them to, under its id.
 */
public abstract class DataProvider {

	private final DataProviderObserver observer;
	private final int id;
	private final List<DataBean> beans = new ArrayList<DataBean>();
	protected volatile boolean started;

	public DataProvider(DataProviderObserver observer, int id) {
		this.observer = observer;
		this.id = id;
	}

	protected void addDataBean(DataBean bean) {
		beans.add(bean);
	}

	List<DataBean> getDataBeans() {
		return beans;
	}

	public DataProviderObserver getDataProviderObserver() {
		return observer;
	}

	public int getId() {
		return id;
	}

	public abstract void start();

	public abstract void stop();

	public boolean isStarted() {
		return started;
	}
}

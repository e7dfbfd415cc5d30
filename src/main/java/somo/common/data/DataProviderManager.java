/*
 * Routes beans from providers to subscribers. A provider calls dataUpdated, and each bean, or each
 * part of a composite, is merged into the shared ApplicationData. A bean reaches a subscriber only
 * if its merge returns true and its type is in that subscriber's type list, and subscribers are
 * called in ascending getOrder. The provider and subscriber lists are guarded by this object's
 * lock, but delivery runs on the caller's thread without holding it.
 */
package somo.common.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the providers and subscribers of a session and hands each updated bean, once merged, to
 * the subscribers of its type in their order. A composite bean is handed on part by part.
 */
public class DataProviderManager implements DataProviderObserver {

	public static boolean DEBUG = false;

	private final List<DataProvider> providers = new ArrayList<DataProvider>();
	private final List<DataProviderSubscriber> subscribers = new ArrayList<DataProviderSubscriber>();
	private final ApplicationData applicationData = new ApplicationData();

	/**
	 * A provider already present by equals is not added again, so getProvider finds each instance
	 * only once.
	 */
	public synchronized void addDataProvider(DataProvider provider) {
		if (!providers.contains(provider)) {
			providers.add(provider);
		}
	}

	public synchronized void dataProviderClosed(DataProvider provider) {
		providers.remove(provider);
	}

	public synchronized DataProvider getProvider(int id) {
		for (DataProvider p : providers) {
			if (p.getId() == id) {
				return p;
			}
		}
		return null;
	}

	public synchronized void registerDataProviderSubscriber(DataProviderSubscriber subscriber) {
		if (!subscribers.contains(subscriber)) {
			subscribers.add(subscriber);
			// The list is re-sorted on every new registration. Collections.sort is stable, so
			// subscribers with the same order keep their registration order.
			Collections.sort(subscribers, new Comparator<DataProviderSubscriber>() {
				@Override
				public int compare(DataProviderSubscriber a, DataProviderSubscriber b) {
					return Integer.compare(a.getOrder(), b.getOrder());
				}
			});
		}
	}

	public synchronized void unregisterDataProviderSubscriber(DataProviderSubscriber subscriber) {
		subscribers.remove(subscriber);
	}

	@Override
	public void dataUpdated(DataProvider provider, DataBean bean) {
		List<DataBean> beans = new ArrayList<DataBean>();
		if (bean != null) {
			beans.add(bean);
		} else {
			// A null bean means the provider's whole bean list is published.
			beans.addAll(provider.getDataBeans());
		}
		for (DataBean b : beans) {
			// A composite is unpacked only one level and is never merged or published itself; only
			// its parts are.
			if (b instanceof CompositeData) {
				for (DataBean part : ((CompositeData) b).getDataBeans()) {
					publish(part, provider);
				}
			} else {
				publish(b, provider);
			}
		}
	}

	private void publish(DataBean bean, DataProvider provider) {
		if (!bean.merge(applicationData)) {
			return;
		}
		List<DataProviderSubscriber> copy;
		// Delivery uses a copy taken under the lock, so callbacks run without the lock and may
		// register or unregister subscribers without breaking the loop.
		synchronized (this) {
			copy = new ArrayList<DataProviderSubscriber>(subscribers);
		}
		for (DataProviderSubscriber s : copy) {
			if (s.getDataTypes().contains(bean.getType())) {
				s.dataUpdated(bean, provider);
			}
		}
	}

	/** Stops the providers and forgets providers and subscribers. */
	public void close() {
		List<DataProvider> copy;
		synchronized (this) {
			copy = new ArrayList<DataProvider>(providers);
			providers.clear();
			subscribers.clear();
		}
		// Providers are stopped after the lock is released, so a stop that calls back into this
		// manager does not run while the lists are being cleared.
		for (DataProvider p : copy) {
			p.stop();
		}
	}
}

/*
 * Checks how DataProviderManager routes a provider's beans to subscribers by data type and order.
 * The test builds a provider holding plain beans and a CompositeData. When the manager's
 * dataUpdated is called, each bean that merges reaches the subscribers of its type, and the names
 * and types they see are recorded in one list.
 */
package somo.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import somo.common.data.ApplicationData;
import somo.common.data.CompositeData;
import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderManager;
import somo.common.data.DataProviderSubscriber;

public class DataProviderManagerTest {

	/**
	 * The merge result stands in for whether the bean is published. A bean built with publish
	 * false is never passed to any subscriber.
	 */
	static class Bean implements DataBean {
		final int type;
		final boolean publish;

		Bean(int type, boolean publish) {
			this.type = type;
			this.publish = publish;
		}

		public int getType() { return type; }
		public boolean merge(ApplicationData a) { return publish; }
		public boolean isValid() { return true; }
	}

	static class Provider extends DataProvider {
		Provider(DataProviderManager m, DataBean... beans) {
			// 9 is the id that getProvider(9) looks up at the end of the test.
			super(m, 9);
			for (DataBean b : beans) {
				addDataBean(b);
			}
		}

		public void start() {}
		public void stop() {}
	}

	final List<String> seen = new ArrayList<String>();

	/**
	 * Each subscriber records its name joined with the type of every bean it receives, in the
	 * shared list seen.
	 */
	DataProviderSubscriber subscriber(final String name, final int order, final Integer... types) {
		return new DataProviderSubscriber() {
			public void dataUpdated(DataBean bean, DataProvider provider) { seen.add(name + bean.getType()); }
			public Collection<Integer> getDataTypes() { return Arrays.asList(types); }
			public int getOrder() { return order; }
		};
	}

	@Test
	public void beansReachTheSubscribersOfTheirTypeInOrder() {
		DataProviderManager m = new DataProviderManager();
		m.registerDataProviderSubscriber(subscriber("late", 5, 1, 8));
		m.registerDataProviderSubscriber(subscriber("early", 0, 1));
		m.registerDataProviderSubscriber(subscriber("hr", 2, 4));
		CompositeData composite = new CompositeData();
		composite.addDataBean(new Bean(1, true));
		composite.addDataBean(new Bean(4, true));
		Provider p = new Provider(m, new Bean(8, true), new Bean(1, false), composite);
		m.addDataProvider(p);

		m.dataUpdated(p, null);

		// Bean 8 goes to "late", and bean 1 with publish false reaches no one. The composite's
		// beans are delivered on their own: type 1 reaches "early" (order 0) before "late" (order
		// 5), and type 4 reaches "hr".
		assertEquals(Arrays.asList("late8", "early1", "late1", "hr4"), seen);
		assertEquals(p, m.getProvider(9));
	}
}

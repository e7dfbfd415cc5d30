package somo.common.data;

import java.util.Collection;

/**
 * Consumer of the beans whose types it names; subscribers are called in ascending order.
 */
public interface DataProviderSubscriber {

	void dataUpdated(DataBean bean, DataProvider provider);

	Collection<Integer> getDataTypes();

	int getOrder();
}

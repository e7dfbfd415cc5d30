package somo.common.data;

/**
 * Receives the updates of providers; a null bean stands for all beans of the provider.
 */
public interface DataProviderObserver {

	void dataUpdated(DataProvider provider, DataBean bean);
}

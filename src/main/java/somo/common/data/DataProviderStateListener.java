package somo.common.data;

/**
 * Connection state of a provider.
 */
public interface DataProviderStateListener {

	void providerActivated();

	void providerFailed();

	void providerClosed();
}

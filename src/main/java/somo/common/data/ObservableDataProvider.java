package somo.common.data;

/**
 * A scheduler that a connection handler holds.
 */
public interface ObservableDataProvider {
}

package somo.common;

/**
 * Keeps the odometer; held by the connection handler.
 */
public interface OdoDumper {
}

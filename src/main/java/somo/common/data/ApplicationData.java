package somo.common.data;

/**
 * The application state handed to {@link DataBean#merge}; the beans write to the static
 * {@code Protocol} themselves.
 */
public class ApplicationData {
}

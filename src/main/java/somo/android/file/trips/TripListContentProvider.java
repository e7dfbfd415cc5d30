package somo.android.file.trips;

/**
 * The columns of the lap history rows: the row id, the text shown, two spare columns and the
 * lap's log file name.
 */
public class TripListContentProvider {

	public static final String[] COLUMN_NAMES = {"_id", "lap", "time", "distance", "file"};
}

package somo.common.file;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picks the ride logs of a folder for the coach's sync, by the time in their names.
 */
public class FTPUtils {

	private static final String LOG_NAME = "\\d{15}_\\w{3}\\.[cC][sS][vV]";

	public static File[] getLogs(String folder) {
		return getLogsForDateRange(folder, null, null);
	}

	/** The logs whose time lies in [from, to); a null bound is open. */
	public static File[] getLogsForDateRange(String folder, final Date from, final Date to) {
		File[] files = new File(folder).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (!f.isFile() || !f.getName().matches(LOG_NAME)) {
					return false;
				}
				try {
					Date d = new SimpleDateFormat("yyMMddHHmmss", Locale.US).parse(f.getName().substring(0, 12));
					return (from == null || !d.before(from)) && (to == null || d.before(to));
				} catch (ParseException e) {
					return false;
				}
			}
		});
		return files == null ? new File[0] : files;
	}
}

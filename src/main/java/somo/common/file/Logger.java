package somo.common.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.TripStats;
import somo.core.sport.SportManager;

/**
 * Writes the ride logs of a folder as CSV. A ride log holds one lap and is named yyMMddHHmmss,
 * the 3-digit lap, an underscore and the sport's short name, ".csv"; other logs carry their name
 * part in front of the time.
 */
public class Logger {

	/** Formats a duration in ms. */
	public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss", Locale.US);
	static {
		TIME_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	public static final String HEADER = "time,timer,distance,total_distance,speed,acceleration,cadence,power,grade,latitude,longitude,altitude,lap,heart_rate,events";

	private final String logFolder;
	private PrintWriter out;

	public Logger(String logFolder) {
		this.logFolder = logFolder;
	}

	/** prefix, the time as yyMMddHHmmss, the 3-digit index, then the extension. */
	public static String getLogFileName(String prefix, String extension, int index) {
		String time = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
		return prefix + time + String.format(Locale.US, "%03d", index) + "." + extension;
	}

	/** Whether each trip keeps its own folder. */
	public static boolean isTripFolders() {
		return false;
	}

	static String getTripFileName(int lap) {
		String sport = SportManager.getShortName(ApplConfig.getSport());
		return getLogFileName("", "csv", lap).replace(".csv", (sport == null ? "_" + ApplConfig.getSport() + "xx" : sport) + ".csv");
	}

	/**
	 * Opens a new log: with a null name part a ride log of the current lap with the ride header,
	 * else a log of that name part. Returns the file name.
	 */
	public synchronized String startLog(String header, String namePart) throws IOException {
		close();
		String name = namePart == null ? getTripFileName(Protocol.getLap()) : getLogFileName(namePart, "csv", Protocol.getLap());
		new File(logFolder).mkdirs();
		out = new PrintWriter(new FileWriter(new File(logFolder, name)));
		out.println(header == null ? HEADER : header);
		out.flush();
		return name;
	}

	/** Appends a row of the current ride state. */
	public synchronized void log() {
		if (out == null) {
			return;
		}
		out.println(Protocol.getTime() + "," + Protocol.getExactTimer() + "," + Protocol.getDistance() + ","
				+ Protocol.getTotalDistance() + "," + Protocol.getVelocity() + "," + Protocol.getAcceleration() + ","
				+ Protocol.CadenceStats.getCurrentCadence() + "," + Protocol.PowerStats.getCurrentPower() + ","
				+ Protocol.PowerStats.getCurrentGrade() + "," + Protocol.getPosition() + "," + Protocol.getLap() + ","
				+ Protocol.getHeartRate() + "," + LoggableEventListener.INSTANCE.drain());
		out.flush();
	}

	public synchronized void log(String line) {
		if (out != null) {
			out.println(line);
			out.flush();
		}
	}

	/** Closes the log; the lap's stats, when given, end it as a summary row. */
	public synchronized void stopLog(TripStats stats) {
		if (out != null && stats != null) {
			out.println("# " + StatLogger.format("lap", stats));
		}
		close();
	}

	private void close() {
		if (out != null) {
			out.close();
			out = null;
		}
	}
}

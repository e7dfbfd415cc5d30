/*
 * Appends comma-separated rows to a file in the log folder and parses them back. startLog names
 * and creates the file and writes the header; log, logTotals and addComment then each append one
 * line, opening and closing the file on every write. stop drops the file, so later writes are
 * silently ignored. readTotalStats reads lap and total rows in the column order that format writes
 * them.
 */
package somo.common.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import somo.common.TripStats;

/**
 * Writes the totals file of a trip, lap "000": a row per lap, the totals and the comments, and
 * reads it back.
 */
public class StatLogger {

	/**
	 * These are the row markers in the first column. readTotalStats acts only on lap and total, so
	 * the header and comment rows are skipped when reading.
	 */
	private static final String LAP = "lap", TOTAL = "total", COMMENT = "comment";

	private final String logFolder;
	/**
	 * This is null before startLog and after stop, and write does nothing while it is null.
	 */
	private File file;

	public StatLogger(String logFolder) {
		this.logFolder = logFolder;
	}

	/** Opens the totals file of a new trip; returns its name. */
	public synchronized String startLog(String header, String namePart) {
		String name = Logger.getTripFileName(0);
		// If the folder cannot be made, the append in write fails and its IOException is printed,
		// not thrown.
		new File(logFolder).mkdirs();
		file = new File(logFolder, name);
		// The default header names the 17 columns that format writes, in the same order.
		write(header == null ? "type,time,distance,avg_speed,max_speed,min_speed,avg_cadence,max_cadence,avg_power,max_power,min_grade,max_grade,avg_hr,min_hr,max_hr,lap,start" : header);
		return name;
	}

	public synchronized boolean isStarted() {
		return file != null;
	}

	public synchronized void log(TripStats lapStats) {
		write(format(LAP, lapStats));
	}

	public synchronized void logTotals(TripStats totals) {
		if (totals != null) {
			write(format(TOTAL, totals));
		}
	}

	public synchronized void addComment(String comment) {
		// Newlines are replaced so the comment stays on one row. Commas are kept, so a comment may
		// span several fields; this does no harm on read because comment rows are skipped.
		write(COMMENT + "," + (comment == null ? "" : comment.replace('\n', ' ')));
	}

	public synchronized void stop() {
		file = null;
	}

	private void write(String line) {
		if (file == null) {
			return;
		}
		// The FileWriter is opened in append mode, so each row goes after the rows already in the
		// file.
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
			out.println(line);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static String format(String type, TripStats s) {
		return type + "," + s.getTime() + "," + s.getDistance() + "," + s.getAvgSpeed() + "," + s.getMaxSpeed() + ","
				+ s.getMinSpeed() + "," + s.getAvgCadence() + "," + s.getMaxCadence() + "," + s.getAvgPower() + ","
				+ s.getMaxPower() + "," + s.getMinGrade() + "," + s.getMaxGrade() + "," + s.getAvgHr() + ","
				+ s.getMinHr() + "," + s.getMaxHr() + "," + s.getLap() + "," + s.getStartTimestamp();
	}

	/**
	 * This reads fields 1 to 16 in format's order. A short or non-numeric row throws, and the
	 * exception leaves readTotalStats.
	 */
	private static TripStats parse(String[] f) {
		TripStats s = new TripStats();
		s.setTime(Long.parseLong(f[1]));
		s.setDistance(Float.parseFloat(f[2]));
		s.setAvgSpeed(Float.parseFloat(f[3]));
		s.setMaxSpeed(Float.parseFloat(f[4]));
		s.setMinSpeed(Float.parseFloat(f[5]));
		s.setAvgCadence(Float.parseFloat(f[6]));
		s.setMaxCadence(Integer.parseInt(f[7]));
		s.setAvgPower(Float.parseFloat(f[8]));
		s.setMaxPower(Float.parseFloat(f[9]));
		s.setMinGrade(Float.parseFloat(f[10]));
		s.setMaxGrade(Float.parseFloat(f[11]));
		s.setAvgHr(Float.parseFloat(f[12]));
		s.setMinHr(Integer.parseInt(f[13]));
		s.setMaxHr(Integer.parseInt(f[14]));
		s.setLap(Integer.parseInt(f[15]));
		s.setStartTimestamp(Long.parseLong(f[16]));
		return s;
	}

	/**
	 * The trip's stats from its totals file, with its laps. A trip that was never stopped has no
	 * totals row: its laps are summed instead.
	 */
	public static TripStats readTotalStats(FileInputStream in, List<String> lapFiles) throws IOException {
		List<TripStats> laps = new ArrayList<TripStats>();
		TripStats totals = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// The limit of -1 keeps trailing empty fields, so the field indexes stay fixed.
				String[] f = line.split(",", -1);
				if (f[0].equals(LAP)) {
					laps.add(parse(f));
				} else if (f[0].equals(TOTAL)) {
					// If the file has several total rows, the last one wins.
					totals = parse(f);
				}
			}
		} finally {
			reader.close();
		}
		if (totals == null) {
			totals = new TripStats();
			for (TripStats lap : laps) {
				totals.setTime(totals.getTime() + lap.getTime());
				totals.setDistance(totals.getDistance() + lap.getDistance());
				totals.setMaxSpeed(Math.max(totals.getMaxSpeed(), lap.getMaxSpeed()));
			}
			if (totals.getTime() > 0) {
				// Only time, distance, maximum speed, average speed and start are derived here;
				// the other fields keep TripStats' defaults. For example, a distance of 10 over a
				// time of 1800 gives 10·3600/1800 = 20.
				totals.setAvgSpeed(totals.getDistance() * 3600 / totals.getTime());
			}
			if (!laps.isEmpty()) {
				totals.setStartTimestamp(laps.get(0).getStartTimestamp());
			}
		}
		// The laps are attached whether the totals came from the file or from the sum. The list is
		// empty when the file has no lap rows.
		totals.setLapStats(laps);
		return totals;
	}
}

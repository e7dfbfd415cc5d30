/*
 * Writes trip logs into temporary directories and reads them back. Logger writes a ride log whose
 * name carries the time, lap and sport, and FTPUtils finds that log by date range. StatLogger
 * writes lap rows, a comment and totals, and readTotalStats must return the same values.
 */
package somo.common.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.TripStats;

public class TripFilesTest {

	@Test
	public void logNamesCarryTimeLapAndSport() throws Exception {
		File dir = Files.createTempDirectory("logs").toFile();
		ApplConfig.setSport((byte) 6);
		Protocol.setLap(7);
		// Sport 6 and lap 7 are set before the log starts, so they are in force when startLog
		// builds the name.
		Logger log = new Logger(dir.getPath());
		String name = log.startLog(null, null);
		log.log();
		log.stopLog(null);
		// The expected name is twelve digits, then 007, then _trc.csv.
		assertTrue(name, name.matches("\\d{12}007_trc\\.csv"));
		// One log() call leaves two lines in the file.
		assertEquals(2, Files.readAllLines(new File(dir, name).toPath()).size());
		// A range from a minute ago with no end finds the new log. A range that ends a minute ago
		// finds nothing, so a null bound leaves that side open.
		assertEquals(1, FTPUtils.getLogsForDateRange(dir.getPath(), new Date(System.currentTimeMillis() - 60000), null).length);
		assertEquals(0, FTPUtils.getLogsForDateRange(dir.getPath(), null, new Date(System.currentTimeMillis() - 60000)).length);
		// Sets sport back to 5 so that later tests do not see 6.
		ApplConfig.setSport((byte) 5);
	}

	@Test
	public void totalsReadBackAsWritten() throws Exception {
		File dir = Files.createTempDirectory("logs").toFile();
		StatLogger stats = new StatLogger(dir.getPath());
		String name = stats.startLog(null, null);
		TripStats lap = new TripStats();
		lap.setLap(1);
		lap.setTime(60000);
		lap.setDistance(500);
		lap.setMaxHr(150);
		stats.log(lap);
		stats.addComment("windy, but fine");
		TripStats total = new TripStats();
		total.setTime(60000);
		total.setDistance(500);
		total.setAvgSpeed(30);
		stats.logTotals(total);
		stats.stop();

		// The comment written between the lap and the totals must not stop the totals and the
		// single lap row from being read.
		TripStats read = StatLogger.readTotalStats(new FileInputStream(new File(dir, name)), Arrays.asList(name));
		assertTrue(name.contains("000_"));
		assertEquals(60000, read.getTime());
		assertEquals(500f, read.getDistance(), 0);
		assertEquals(30f, read.getAvgSpeed(), 0);
		assertEquals(1, read.getLapStats().size());
		assertEquals(150, read.getLapStats().get(0).getMaxHr());
	}
}

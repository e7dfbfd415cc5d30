package somo.android.file.trips;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import somo.android.file.FileManager;
import somo.common.TripStats;
import somo.common.file.StatLogger;

/**
 * A class representing a Trip in terms of the logs generated using that Trip.
 */
public class Trip implements Serializable {

    private static final long serialVersionUID = 303137280919104935L;
    public static final boolean PARSE_LAPS = false;

    private final List<String> tripLapfilesList = new ArrayList<>();
    private TripStats mStats;
    private String comment = "";

    private final FileManager fileManager;

    public Trip(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public List<String> getLapfilesList() {
        return tripLapfilesList;
    }

    public void addLapfileToList(String lapfileName) {
        tripLapfilesList.add(lapfileName);
    }

    public String getTripName() {
        if (tripLapfilesList.size() > 0) {
            // The first 12 characters of the first entry form the trip name. TripStatsFragment
            // parses them as yyMMddHHmmss, and a shorter entry throws.
            return tripLapfilesList.get(0).substring(0, 12); // chop part of the file name into the tripName
        } else {
            return null;
        }
    }

    public void parseTripStats() {
        try {
            // totals log is located first in a list
            String file = tripLapfilesList.get(0);
            // Characters 12 to 14 equal to "000" mark a totals file. Any other first entry gives
            // empty stats.
            if (file.substring(12, 15).equals("000")) {
                FileInputStream is = fileManager.getTripInputStream(file);
                mStats = StatLogger.readTotalStats(is, tripLapfilesList);
                mStats.injectFilename(file);
            } else {
                mStats = new TripStats();
            }
        } catch (Exception e) {
            // An empty list or an unreadable file is only printed, and gives empty stats.
            e.printStackTrace();
            mStats = new TripStats();
        }
    }

    /**
     * Go through all the folders and parse the totals of each, creating
     * trips in the process
     *
     * @param fileManager provides the log folder and the trip files
     * @return the list of trips, one per folder
     */
    public static List<Trip> createTripListFromFolders(FileManager fileManager) {
        List<Trip> tripList = new ArrayList<>();
        //go through all folders, and list files under each folder
        File folder = new File(fileManager.getLogFolder());

        FileFilter fileFilter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        };

        File[] subFolders = folder.listFiles(fileFilter);

        // for all folders; a missing or unreadable log folder has none
        for (File f : subFolders == null ? new File[0] : subFolders) {
            Trip trip = new Trip(fileManager);
            // for all files in a folder, sorted by name
            String[] fileList = f.list();
            // Sorting by name puts the "000" totals file ahead of the laps, where parseTripStats
            // expects it.
            Arrays.sort(fileList);
            for (String s : fileList) {
                // Entries are stored as folder/name. The fixed offsets in getTripName and
                // parseTripStats apply to this whole string.
                trip.addLapfileToList(f.getName() + File.separator + s);
            }
            trip.parseTripStats();

            tripList.add(trip);
        }

        return tripList;
    }

    /**
     * Parse a list of strings and create a list of Trips from it
     * [filename, filename, ...] ===> [ [fn1, fn2, fn3], [fn4, fn5, fn6], ...]
     *
     * A new trip starts at a log tagged as a total, or at a first lap
     * not preceded by a total
     *
     * @param stringList sorted file names
     * @param fileManager provides access to the trip files
     * @return A list of trips
     */
    public static List<Trip> createTripListFromSortedStringList(List<String> stringList, FileManager fileManager) {
        List<Trip> tripList = new ArrayList<>();
        Trip t = new Trip(fileManager);
        String[] names = stringList.toArray(new String[0]);
        // for each entry in list of strings,
        // if a total is found, either:
        //      add a current trip object to the list, or
        //      create a new trip object and add each lap to it
        for (int i = 0; i < names.length; ++i) {
            // Example with suffixes 000, 001, 002, 001, 002 gives [000, 001, 002] and [001, 002].
            // A 001 directly after a 000 stays in that total's trip.
            if (names[i].substring(12, 15).equals("000")
                    || (names[i].substring(12, 15).equals("001")
                    && i != 0 && !names[i-1].substring(12, 15).equals("000"))) {
                // add a trip to a temp list if there are any files in it
                if (t.getSize() > 0) {
                    tripList.add(t);
                }
                // create a new trip object
                t = new Trip(fileManager);
            }
            // add the lap to it
            t.addLapfileToList(names[i]);
        }
        // add the last element to the list, unless it is empty
        if (t.getSize() > 0) {
            tripList.add(t);
        }
        return tripList;
    }

    private int getSize() {
        return tripLapfilesList.size();
    }

    public long getTripTime() {
        return 0;
    }

    public float getTripDistance() {
        return 0;
    }

    public int getTripFilesSize() {
        int size = 0;
        try {
            for (String fileName : tripLapfilesList) {
                FileInputStream is = fileManager.getTripInputStream(fileName);
                // Each file's size is rounded down to whole KB separately. For example, 1500 bytes
                // adds 1 and 900 bytes adds 0.
                size += (is.available() / 1024);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    public void setComment(String s) {
        comment = s;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public String toString() {
        return "Trip " + getTripName() + " " + getStats();
    }

    public TripStats getStats() {
        return mStats;
    }

    public void setStats(TripStats stats) {
        mStats = stats;
    }
}

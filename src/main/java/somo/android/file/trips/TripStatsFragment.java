/*
 * Builds a scrolling two-column table of a trip's totals in code, with no layout file. The Trip
 * travels in the fragment arguments, its totals file is parsed again each time the view is
 * created, and each stat becomes one row of title and value. The start time is read from the first
 * 12 characters of the first file name, and speeds and distances follow the metric setting.
 */
package somo.android.file.trips;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import somo.common.ApplConfig;
import somo.common.TripStats;
import somo.common.file.Logger;

public class TripStatsFragment extends Fragment {

    private static final float TEXT_SIZE = 20.0f;
    private static final int CELL_PADDING = 10;

    /**
     * The framework keeps arguments when it recreates the fragment, so onCreateView reads the trip
     * back from them.
     */
    public static TripStatsFragment newInstance(Trip trip) {
        TripStatsFragment f = new TripStatsFragment();

        Bundle args = new Bundle();
        args.putSerializable("trip", trip);
        f.setArguments(args);

        return f;
    }

    /**
     * Reads the leading 12 characters as two-digit year, month, day, hour, minute and second; if
     * they don't parse it logs an error and returns null. A name shorter than 12 characters makes
     * substring throw instead.
     */
    private Date parseDate(String filename) {
        // parse the timestamp of the first lap
        DateFormat df = new SimpleDateFormat("yyMMddHHmmss");
        Date date;
        try {
            date = df.parse(filename.substring(0, 12));
        } catch (ParseException e) {
            Log.e(getTag(), "parseDate Failed parsing file to date from filename " + filename);
            date = null;
        }
        return date;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        Trip trip = (Trip) bundle.getSerializable("trip");
        //root
        ScrollView root = new ScrollView(getActivity());

        //table layout
        TableLayout tableLayout = new TableLayout(getActivity());
        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tableLayout.setLayoutParams(tableParams);
        // Lets the value column shrink, so long values wrap instead of widening the table.
        tableLayout.setColumnShrinkable(1, true);
        tableLayout.setPadding(20, 20, 20, 20);

        // parse trip totals
        trip.parseTripStats();

        //add lap content
        TripStats stats = trip.getStats();

        // speed/distance units
        String speedUnit, distanceUnit;
        // speed
        speedUnit = ApplConfig.isMetric() ? "kmh" : "mph";
        // distance
        distanceUnit = ApplConfig.isMetric() ? "km" : "mi";

        // Full month name, day and year, then 12-hour time with an AM/PM marker.
        DateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy @ hh:mm:ss aaa");
        // The trip name is the first 12 characters of the first lap file, which parseDate turns
        // back into a Date.
        Date logTimestamp = parseDate(trip.getTripName());
        String startTimestamp = sdf.format(logTimestamp);

        addTableRow(tableLayout, "Started on", startTimestamp);
        // Minus one for the totals file that Trip expects first in the list, so a totals file plus
        // three laps shows 3.
        addTableRow(tableLayout, "Laps", trip.getLapfilesList().size() - 1);
        addTableRow(tableLayout, "Time", Logger.TIME_FORMATTER.format(stats.getTime()));
        addTableRow(tableLayout, "Distance", ApplConfig.formatDistance(stats.getDistance(), false));
        addTableRow(tableLayout, "Avg speed", ApplConfig.formatSpeed(stats.getAvgSpeed()) + " " + speedUnit);
        addTableRow(tableLayout, "Max speed", ApplConfig.formatSpeed(stats.getMaxSpeed()) + " " + speedUnit);
        addTableRow(tableLayout, "Min speed", ApplConfig.formatSpeed(stats.getMinSpeed()) + " " + speedUnit);
        addTableRow(tableLayout, "Min Heart Rate", stats.getMinHr() + " bpm");
        addTableRow(tableLayout, "Avg Heart Rate", stats.getAvgHr() + " bpm");
        addTableRow(tableLayout, "Max Heart Rate", stats.getMaxHr() + " bpm");
        addTableRow(tableLayout, "Avg cadence", stats.getAvgCadence() + " rpm");
        addTableRow(tableLayout, "Max Cadence", stats.getMaxCadence() + " rpm");
        addTableRow(tableLayout, "Avg Power", stats.getAvgPower() + " W");
        addTableRow(tableLayout, "Max Power", stats.getMaxPower() + " W");
        addTableRow(tableLayout, "Min grade", stats.getMinGrade() + " %");
        addTableRow(tableLayout, "Max grade", stats.getMaxGrade() + " %");

        root.addView(tableLayout);

        return root;
    }

    /**
     * Takes LinearLayout, which TableLayout extends. The value is joined into a string, so numbers
     * and strings both work and null shows as the text null.
     */
    private void addTableRow(LinearLayout tableLayout, String title, Object value) {
        TextView t;
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        TableRow tableRow = new TableRow(getActivity());
        tableRow.setLayoutParams(rowParams);

        t = new TextView(getActivity());
        t.setPadding(CELL_PADDING, CELL_PADDING, CELL_PADDING, CELL_PADDING);
        t.setTextSize(TEXT_SIZE);
        t.setText(title);
        tableRow.addView(t);

        t = new TextView(getActivity());
        t.setTextSize(TEXT_SIZE);
        // The leading space keeps the value apart from the title, since this cell has no padding.
        t.setText(" " + value);
        tableRow.addView(t);

        tableLayout.addView(tableRow);
    }
}

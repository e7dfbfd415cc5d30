/*
 * Stand-in for AChartEngine (not served by a registry). Written from the app's calls: a view
 * that draws the series it is given as points.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Points of one series. */
public class XYSeries {

	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();

	public XYSeries(String title) {
		this.title = title;
	}

	public synchronized void add(double x, double y) {
		points.add(new double[] {x, y});
	}

	public synchronized void clear() {
		points.clear();
	}

	public synchronized int getItemCount() {
		return points.size();
	}

	public synchronized double getX(int index) {
		return points.get(index)[0];
	}

	public synchronized double getY(int index) {
		return points.get(index)[1];
	}

	public String getTitle() {
		return title;
	}
}

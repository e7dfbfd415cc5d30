/*
 * Stand-in for AChartEngine (not served by a registry). Written from the app's calls: a view
 * that draws the series it is given as points.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE, POINT
}

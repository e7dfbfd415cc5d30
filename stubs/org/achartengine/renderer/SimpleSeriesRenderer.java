/*
 * Stand-in for AChartEngine (not served by a registry). Written from the app's calls: a view
 * that draws the series it is given as points.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

	private int color = Color.BLUE;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}

/*
 * Stand-in for AChartEngine (not served by a registry). Written from the app's calls: a view
 * that draws the series it is given as points.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/** How the series are drawn: their renderers, titles, text sizes, margins and the axis range. */
public class XYMultipleSeriesRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private String chartTitle = "", xTitle = "", yTitle = "";
	private float axisTitleTextSize, chartTitleTextSize, labelsTextSize, legendTextSize, pointSize = 3;
	private int[] margins = {20, 30, 10, 20};
	private double[] range;
	private boolean showGrid, zoomButtonsVisible;

	public XYMultipleSeriesRenderer(int scaleNumber) {
	}

	public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
	public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
	public float getChartTitleTextSize() { return chartTitleTextSize; }
	public void setLabelsTextSize(float size) { labelsTextSize = size; }
	public void setLegendTextSize(float size) { legendTextSize = size; }
	public void setPointSize(float size) { pointSize = size; }
	public float getPointSize() { return pointSize; }
	public void setMargins(int[] margins) { this.margins = margins; }
	public int[] getMargins() { return margins; }
	public void addSeriesRenderer(SimpleSeriesRenderer r) { renderers.add(r); }
	public int getSeriesRendererCount() { return renderers.size(); }
	public SimpleSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
	public void setChartTitle(String title) { chartTitle = title; }
	public String getChartTitle() { return chartTitle; }
	public void setXTitle(String title) { xTitle = title; }
	public void setYTitle(String title) { yTitle = title; }
	public void setShowGrid(boolean show) { showGrid = show; }
	public boolean isShowGrid() { return showGrid; }
	public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }

	/** minX, maxX, minY, maxY; null fits the data. */
	public void setRange(double[] range) { this.range = range; }
	public double[] getRange() { return range; }
}

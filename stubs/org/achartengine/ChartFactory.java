/*
 * Stand-in for AChartEngine (not served by a registry). Written from the app's calls: a view
 * that draws the series it is given as points.
 */
package org.achartengine;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import android.content.Context;

public final class ChartFactory {

	private ChartFactory() {
	}

	public static GraphicalView getScatterChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
			throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
		}
		return new GraphicalView(context, dataset, renderer);
	}
}

/*
 * Stand-in for AChartEngine (not served by a registry). Written from the app's calls: a view
 * that draws the series it is given as points.
 */
package org.achartengine;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Draws each series of the dataset as points in the renderer's range, or the data's. */
public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/** minX, maxX, minY, maxY of what is drawn. */
	public double[] getDrawnRange() {
		double[] r = renderer.getRange();
		if (r != null) {
			return r;
		}
		double[] fit = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				fit[0] = Math.min(fit[0], series.getX(i));
				fit[1] = Math.max(fit[1], series.getX(i));
				fit[2] = Math.min(fit[2], series.getY(i));
				fit[3] = Math.max(fit[3], series.getY(i));
			}
		}
		return fit;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the title, at the paint's default text size, and the points are drawn here;
		// AChartEngine's chart view also draws axes, labels, a legend, and a grid when asked, and
		// sizes the title by the chart title text size.
		int[] m = renderer.getMargins();
		float left = m[1], top = m[0], width = getWidth() - m[1] - m[3], height = getHeight() - m[0] - m[2];
		paint.setColor(Color.GRAY);
		canvas.drawText(renderer.getChartTitle(), left, Math.max(top - 4, 10), paint);
		double[] r = getDrawnRange();
		double dx = r[1] > r[0] ? r[1] - r[0] : 1, dy = r[3] > r[2] ? r[3] - r[2] : 1;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			SimpleSeriesRenderer sr = s < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(s) : new SimpleSeriesRenderer();
			paint.setColor(sr.getColor());
			boolean circle = sr instanceof XYSeriesRenderer && ((XYSeriesRenderer) sr).getPointStyle() == PointStyle.CIRCLE;
			paint.setStyle(circle && !((XYSeriesRenderer) sr).isFillPoints() ? Paint.Style.STROKE : Paint.Style.FILL);
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = left + (float) ((series.getX(i) - r[0]) / dx * width);
				float y = top + height - (float) ((series.getY(i) - r[2]) / dy * height);
				if (circle) {
					canvas.drawCircle(x, y, renderer.getPointSize(), paint);
				} else {
					canvas.drawPoint(x, y, paint);
				}
			}
		}
	}
}

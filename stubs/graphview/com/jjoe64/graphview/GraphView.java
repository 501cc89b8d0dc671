/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry serves: a plain view that
 * draws its series as lines over the viewport and the manual Y bounds, with formatLabel's labels.
 * It holds only the members that the app calls.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain View that draws title, grid, labels and series itself in onDraw, unlike GraphView 3.x,
 * which is a LinearLayout holding separate label and graph views.
 */
public abstract class GraphView extends View {

	/** One point of a series. */
	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	private static final int LABELS = 4;

	private final String title;
	private final GraphViewStyle style = new GraphViewStyle();
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private double viewportStart, viewportSize;
	private double minY, maxY;
	private boolean manualYAxis;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
	}

	public GraphViewStyle getGraphViewStyle() {
		return style;
	}

	public void addSeries(GraphViewSeries serie) {
		series.add(serie);
		invalidate();
	}

	public void setManualYAxisBounds(double max, double min) {
		maxY = max;
		minY = min;
		manualYAxis = true;
	}

	public void setViewPort(double start, double size) {
		viewportStart = start;
		viewportSize = size;
	}

	/** The plain stand-in neither scrolls nor scales: it always shows the whole viewport. */
	public void setScrollable(boolean scrollable) {
	}

	public void setScalable(boolean scalable) {
	}

	/** X bounds: the viewport when one is set, else the data. */
	protected double[] getBounds() {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, lowY = Double.MAX_VALUE, highY = -Double.MAX_VALUE;
		for (GraphViewSeries serie : series) {
			for (GraphViewData data : serie.getValues()) {
				if (data == null)
					continue;
				minX = Math.min(minX, data.valueX);
				maxX = Math.max(maxX, data.valueX);
				lowY = Math.min(lowY, data.valueY);
				highY = Math.max(highY, data.valueY);
			}
		}
		if (viewportSize > 0) {
			minX = viewportStart;
			maxX = viewportStart + viewportSize;
		}
		if (manualYAxis) {
			lowY = minY;
			highY = maxY;
		}
		return new double[] { minX, maxX, lowY, highY };
	}

	protected String formatLabel(double value, boolean isValueX) {
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(2);
		return format.format(value);
	}

	/** Draws one series between the given bounds inside the plot area. */
	protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, float left, float top, float width, float height,
			double minX, double diffX, double minY, double diffY);

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		double[] bounds = getBounds();
		if (bounds[0] > bounds[1])
			return;
		double diffX = bounds[1] - bounds[0] == 0 ? 1 : bounds[1] - bounds[0];
		double diffY = bounds[3] - bounds[2] == 0 ? 1 : bounds[3] - bounds[2];
		float textSize = 12 * getResources().getDisplayMetrics().density;
		float left = textSize * 3, top = textSize * 2, width = getWidth() - left - textSize, height = getHeight() - top - textSize * 3;

		paint.setTextSize(textSize);
		paint.setColor(style.getHorizontalLabelsColor());
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(title, getWidth() / 2f, textSize, paint);

		for (int i = 0; i <= LABELS; i++) {
			float x = left + width * i / LABELS, y = top + height * i / LABELS;
			paint.setColor(style.getGridColor());
			canvas.drawLine(x, top, x, top + height, paint);
			canvas.drawLine(left, y, left + width, y, paint);

			paint.setColor(style.getHorizontalLabelsColor());
			paint.setTextAlign(Paint.Align.CENTER);
			String[] lines = formatLabel(bounds[0] + diffX * i / LABELS, true).split("\n");
			for (int l = 0; l < lines.length; l++)
				canvas.drawText(lines[l], x, top + height + textSize * (l + 1), paint);

			paint.setColor(style.getVerticalLabelsColor());
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(formatLabel(bounds[3] - diffY * i / LABELS, false), left - textSize / 4, y, paint);
		}

		for (GraphViewSeries serie : series)
			drawSeries(canvas, serie.getValues(), left, top, width, height, bounds[0], diffX, bounds[2], diffY);
	}
}

/*
 * Stand-in for GraphView 3.x's LineGraphView: joins the points of each series with a line and
 * marks each point (see GraphView).
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class LineGraphView extends GraphView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineGraphView(Context context, String title) {
		super(context, title);
		// The line colour is fixed here, unlike GraphView's LineGraphView, which takes it from
		// each series' style.
		paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
		paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewData[] values, float left, float top, float width, float height,
			double minX, double diffX, double minY, double diffY) {
		float lastX = 0, lastY = 0;
		boolean first = true;
		for (GraphViewData data : values) {
			if (data == null)
				continue;
			float x = left + (float) ((data.valueX - minX) / diffX * width);
			float y = top + height - (float) ((data.valueY - minY) / diffY * height);
			if (!first)
				canvas.drawLine(lastX, lastY, x, y, paint);
			canvas.drawCircle(x, y, paint.getStrokeWidth(), paint);
			lastX = x;
			lastY = y;
			first = false;
		}
	}
}

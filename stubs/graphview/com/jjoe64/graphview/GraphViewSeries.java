/*
 * Stand-in for GraphView 3.x's GraphViewSeries: the points of one line (see GraphView).
 */
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

public class GraphViewSeries {

	private final GraphViewData[] values;

	public GraphViewSeries(GraphViewData[] values) {
		this.values = values;
	}

	public GraphViewData[] getValues() {
		return values;
	}
}

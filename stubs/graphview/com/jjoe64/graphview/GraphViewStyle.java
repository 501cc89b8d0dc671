/*
 * Stand-in for GraphView 3.x's GraphViewStyle: the colours of the grid and labels (see GraphView).
 */
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {

	private int gridColor = Color.DKGRAY;
	private int horizontalLabelsColor = Color.WHITE;
	private int verticalLabelsColor = Color.WHITE;

	public int getGridColor() {
		return gridColor;
	}

	public void setGridColor(int gridColor) {
		this.gridColor = gridColor;
	}

	public int getHorizontalLabelsColor() {
		return horizontalLabelsColor;
	}

	public void setHorizontalLabelsColor(int horizontalLabelsColor) {
		this.horizontalLabelsColor = horizontalLabelsColor;
	}

	public int getVerticalLabelsColor() {
		return verticalLabelsColor;
	}

	public void setVerticalLabelsColor(int verticalLabelsColor) {
		this.verticalLabelsColor = verticalLabelsColor;
	}
}

/*
 * Holds the per-trace state of a marker: the trace index, plus the colour, visibility and comment
 * of that trace's point. Every setter asks the owning marker to redraw, so a change shows at once.
 * getPointedValue reads the trace's reading from Main at the marker's current frequency, parameter
 * by parameter, using the marker's own nearest-point search.
 */
package guiManager.markers;

import dataManager.GraphData;

import javafx.scene.paint.Color;

import main.Main;

/**
 * A row of the marker list: one trace marked by a marker, with the values the marker points at on that trace and
 * the colour, visibility and comment of the trace's marker point.
 */
public class MarkerSeries {
	/**
	 * The marker this row belongs to.
	 */
	final ChartMarkerManager marker;
	/**
	 * Index of the marked trace (reading); the owner shifts it when an earlier trace is deleted.
	 */
	int series;
	/**
	 * Colour of what this row draws.
	 */
	private Color color;
	/**
	 * Whether what this row draws is shown.
	 */
	private boolean shown = true;
	/**
	 * Text drawn beside what this row draws.
	 */
	private String comment = "";

	/**
	 * Creates the row of a marked trace.
	 * @param marker The marker.
	 * @param series Index of the marked trace.
	 * @param color Colour of the trace's marker point.
	 */
	MarkerSeries(ChartMarkerManager marker, int series, Color color) {
		this.marker = marker;
		this.series = series;
		this.color = color;
	}

	/**
	 * Returns the marker of this row.
	 * @return The marker.
	 */
	public IChartMarker getMarker() {
		return marker;
	}

	/**
	 * Highlights the marker of this row.
	 */
	public void select() {
		marker.setSelected(true);
	}

	/**
	 * Returns the values of the trace at the marker frequency.
	 * @param type 1 for dB values, 2 for phase values.
	 * @return One value per parameter of the trace's reading (S11, S12, S21, S22 for two-port readings),
	 * {@code NaN} where the reading has no point at the marker frequency.
	 */
	public Double[] getPointedValue(int type) {
		// An index not below the number of loaded readings yields one NaN, not one value per
		// parameter.
		if (series >= Main.getBoardReadingAmount()) return new Double[] {Double.NaN};
		GraphData[][] reading = Main.getBoardReading(series).getReading();
		Double[] values = new Double[reading.length];
		for (int parameter = 0; parameter < reading.length; parameter++) {
			// pointAt gives null outside a parameter's frequency span. So does -1 before the
			// marker is placed, when the span holds only non-negative frequencies.
			GraphData point = ChartMarkerManager.pointAt(reading[parameter], marker.getXAxisPinPoint());
			// Any type other than 1 yields phase, not only 2.
			values[parameter] = point == null ? Double.NaN : type == 1 ? point.getdB() : point.getPhase();
		}
		return values;
	}

	/**
	 * Returns the colour of what this row draws.
	 * @return The colour.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets the colour of what this row draws and redraws the marker.
	 * @param color The new colour.
	 */
	public void setColor(Color color) {
		this.color = color;
		// The redraw repaints every chart pair of the marker, not just this row's point.
		marker.redraw();
	}

	/**
	 * Tells whether what this row draws is shown.
	 * @return {@code true} when shown.
	 */
	public boolean isShown() {
		return shown;
	}

	/**
	 * Shows or hides what this row draws.
	 * @param shown {@code true} to show it.
	 */
	public void setShown(boolean shown) {
		this.shown = shown;
		marker.redraw();
	}

	/**
	 * Returns the comment drawn beside what this row draws.
	 * @return The comment, never {@code null}.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Sets the comment drawn beside what this row draws and redraws the marker.
	 * @param comment The new comment.
	 * @throws IllegalArgumentException If the comment is {@code null}.
	 */
	public void setComment(String comment) throws IllegalArgumentException {
		// The null check keeps getComment non-null, which redraw relies on when it calls isEmpty.
		if (comment == null) throw new IllegalArgumentException("Comment is null");
		this.comment = comment;
		marker.redraw();
	}
}

package guiManager.markers;

import java.util.List;

import javafx.scene.layout.AnchorPane;

/**
 * A frequency marker shown on the charts: a vertical line at one frequency with a point on each marked trace.
 */
public interface IChartMarker {
	/**
	 * Moves the marker to the data point nearest to the given frequency.
	 * @param frequency The wanted frequency in Hz.
	 */
	void updateMarker(long frequency);

	/**
	 * Returns the number shown beside the marker.
	 * @return The marker number, counted from 1.
	 */
	int getMarkerNumber();

	/**
	 * Sets the number shown beside the marker.
	 * @param number The new marker number.
	 */
	void setMarkerNumber(int number);

	/**
	 * Takes the marker off every chart it is drawn on.
	 */
	void remove();

	/**
	 * Highlights the marker or takes the highlight away.
	 * @param selected {@code true} to highlight the marker.
	 */
	void setSelected(boolean selected);

	/**
	 * Tells whether a trace is marked.
	 * @param series Index of the trace (reading).
	 * @return {@code true} if the marker shows a point on that trace.
	 */
	boolean isMarkedSeries(int series);

	/**
	 * Marks one more trace.
	 * @param series Index of the trace (reading).
	 */
	void addMarkedSeries(int series);

	/**
	 * Stops marking a trace.
	 * @param series Index of the trace (reading).
	 * @param shiftFollowing {@code true} when the trace itself is deleted, so the indices of the following marked
	 *                       traces go down by one.
	 */
	void removeMarkedSeries(int series, boolean shiftFollowing);

	/**
	 * Returns how many traces are marked.
	 * @return The amount of marked traces.
	 */
	int getSeriesAmount();

	/**
	 * Returns the frequency of the marker.
	 * @return The frequency in Hz, or -1 before the marker is placed.
	 */
	long getXAxisPinPoint();

	/**
	 * Moves the marker under a horizontal position of a marker pane.
	 * @param x The position, relative to the left side of the plot area.
	 * @param pane The marker pane of the charts under the cursor, ignored when {@code null} or not one of the
	 *             marker's panes.
	 */
	void updateMarkerByPosition(double x, AnchorPane pane);

	/**
	 * Returns the marker list row of the marker itself.
	 * @return The title row.
	 */
	MarkerSeriesTitle getTitleRow();

	/**
	 * Returns the marker list rows of the marked traces, in trace order.
	 * @return One row per marked trace.
	 */
	List<MarkerSeries> getSeriesRows();
}

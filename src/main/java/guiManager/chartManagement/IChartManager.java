package guiManager.chartManagement;

import guiManager.markers.ChartMarkerManager;

import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

/**
 * Manages the charts of one chart tab: the traces of the loaded readings, the ranges, the markers and the cursor
 * marker.
 */
public interface IChartManager {
	/**
	 * Rebuilds the traces from the readings held by {@code Main}: one series per reading, in reading order, in each
	 * chart.
	 */
	void updateChart();

	/**
	 * Shows or hides each trace as its check box in the loaded files list says.
	 */
	void updateChartSeriesVisibility();

	/**
	 * Applies the frequency range inputs again, e.g. after a marker used as a range bound moved.
	 */
	void updateMarkersFrequencyRange();

	/**
	 * Returns the frequency under the cursor at the last marker menu request on this manager's charts.
	 * @return The frequency in Hz, or -1 if the last request was not on this manager's charts.
	 */
	double getNewMarkerXValue();

	/**
	 * Draws a marker on this manager's charts.
	 * @param marker The marker.
	 * @param colors The marker colours (see {@link ChartMarkerManager#getMarkerColors()}), or {@code null} to keep
	 *               the marker's own.
	 * @param frequency The wanted frequency in Hz; the marker goes to the nearest data point of a marked trace.
	 * @param series Indices of the traces to mark.
	 * @param number The marker number.
	 * @param onChange Run after each change of the marker frequency.
	 * @return The frequency the marker was placed at.
	 */
	long addMarker(ChartMarkerManager marker, Color[] colors, double frequency, int[] series, int number, Runnable onChange);

	/**
	 * Takes a marker off this manager's charts.
	 * @param marker The marker.
	 */
	void removeMarker(ChartMarkerManager marker);

	/**
	 * Takes all markers off this manager's charts.
	 */
	void removeAllMarkers();

	/**
	 * Finds the marker pane of the charts under the mouse.
	 * @param event A mouse event over the charts.
	 * @return The marker pane, or {@code null} if the mouse is over none of this manager's charts.
	 */
	AnchorPane getPaneUnderCursor(MouseEvent event);

	/**
	 * Shows the cursor marker at a frequency, if the cursor marker check box is ticked.
	 * @param frequency The frequency in Hz.
	 */
	void updateCursorMarker(long frequency);

	/**
	 * Hides the cursor marker.
	 */
	void removeCursorMarker();
}

package guiManager.chartManagement;

import guiManager.markers.ChartMarkerManager;

import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

/**
 * SKELETON (issue 3).
 */
public interface IChartManager {
	void updateChart();
	void updateChartSeriesVisibility();
	void updateMarkersFrequencyRange();
	double getNewMarkerXValue();
	long addMarker(ChartMarkerManager marker, Color[] colors, double frequency, int[] series, int number, Runnable onChange);
	void removeMarker(ChartMarkerManager marker);
	void removeAllMarkers();
	AnchorPane getPaneUnderCursor(MouseEvent event);
	void updateCursorMarker(long frequency);
	void removeCursorMarker();
}

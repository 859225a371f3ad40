package guiManager.chartManagement;

import guiManager.markers.ChartMarkerManager;

import java.util.ArrayList;

import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

/**
 * SKELETON (issue 3).
 */
public class DualPortChartMgr implements IChartManager {
	public DualPortChartMgr(XYChart<Number, Number> S11dBChart, XYChart<Number, Number> S11phaseChart,
			XYChart<Number, Number> S12dBChart, XYChart<Number, Number> S12phaseChart,
			XYChart<Number, Number> S21dBChart, XYChart<Number, Number> S21phaseChart,
			XYChart<Number, Number> S22dBChart, XYChart<Number, Number> S22phaseChart,
			RadioButton S11dBShowButton, RadioButton S11phaseShowButton, RadioButton S12dBShowButton, RadioButton S12phaseShowButton,
			RadioButton S21dBShowButton, RadioButton S21phaseShowButton, RadioButton S22dBShowButton, RadioButton S22phaseShowButton,
			AnchorPane S11markerPane, AnchorPane S12markerPane, AnchorPane S21markerPane, AnchorPane S22markerPane,
			CheckBox showCursorMarkerCheck, TextField dBStartInput, TextField dBStopInput,
			TextField phaseStartInput, TextField phaseStopInput, TextField freqStartInput, TextField freqStopInput,
			ChoiceBox<String> freqStartMultiplicator, ChoiceBox<String> freqStopMultiplicator,
			MenuButton dBRangeMenu, MenuButton phaseRangeMenu, MenuButton frequencyRangeMenu,
			ArrayList<ArrayList<CheckBox>> loadedFileSelectors,
			ContextMenu S11markerAddMenu, ContextMenu S12markerAddMenu, ContextMenu S21markerAddMenu, ContextMenu S22markerAddMenu) {}
	public void updateChart() {}
	public void updateChartSeriesVisibility() {}
	public void updateMarkersFrequencyRange() {}
	public double getNewMarkerXValue() { return -1; }
	public long addMarker(ChartMarkerManager marker, Color[] colors, double frequency, int[] series, int number, Runnable onChange) { return (long) frequency; }
	public void removeMarker(ChartMarkerManager marker) {}
	public void removeAllMarkers() {}
	public AnchorPane getPaneUnderCursor(MouseEvent event) { return null; }
	public void updateCursorMarker(long frequency) {}
	public void removeCursorMarker() {}
}

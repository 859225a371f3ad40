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
public class SinglePortChartMgr implements IChartManager {
	public SinglePortChartMgr(XYChart<Number, Number> dBChart, XYChart<Number, Number> phaseChart, AnchorPane markerPane,
			RadioButton dBShowButton, RadioButton phaseShowButton, ArrayList<ArrayList<CheckBox>> loadedFileSelectors,
			TextField dBStartInput, TextField dBStopInput, TextField phaseStartInput, TextField phaseStopInput,
			TextField freqRangeStartInput, ChoiceBox<String> freqRangeStartMultiplicator, TextField freqRangeStopInput,
			ChoiceBox<String> freqRangeStopMultiplicator, CheckBox showCursorMarkerCheck, MenuButton dBRangeMenu,
			MenuButton phaseRangeMenu, MenuButton frequencyRangeMenu, ContextMenu markerAddMenu) {}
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

/*
 * Supplies the dual-port tab's four chart pairs to ChartMgr and decides which readings they plot.
 * Each pair carries the parameter index of its S-parameter: S11 is 0, S12 is 1, S21 is 2 and S22
 * is 3. That same index selects the point list inside a reading and the name in parameterNames.
 * Everything else, including markers, ranges, the cursor marker and series visibility, comes from
 * ChartMgr. seriesName accepts only readings with a negative sweep mode, so other readings add no
 * series here.
 */
package guiManager.chartManagement;

import dataManager.BoardReading;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

/**
 * Manages the dual-port tab: a dB chart over a phase chart for each of S11, S12, S21 and S22 (reading parameters 0 to
 * 3) of the two-port readings. One-port readings leave these charts empty.
 */
public class DualPortChartMgr extends ChartMgr {
	/**
	 * Names of the reading parameters, in program order.
	 */
	private static final String[] parameterNames = {"S11", "S12", "S21", "S22"};

	/**
	 * Prepares the dual-port charts and their controls.
	 * @param S11dBChart The S11 dB chart.
	 * @param S11phaseChart The S11 phase chart.
	 * @param S12dBChart The S12 dB chart.
	 * @param S12phaseChart The S12 phase chart.
	 * @param S21dBChart The S21 dB chart.
	 * @param S21phaseChart The S21 phase chart.
	 * @param S22dBChart The S22 dB chart.
	 * @param S22phaseChart The S22 phase chart.
	 * @param S11dBShowButton Shows or hides the S11 dB chart.
	 * @param S11phaseShowButton Shows or hides the S11 phase chart.
	 * @param S12dBShowButton Shows or hides the S12 dB chart.
	 * @param S12phaseShowButton Shows or hides the S12 phase chart.
	 * @param S21dBShowButton Shows or hides the S21 dB chart.
	 * @param S21phaseShowButton Shows or hides the S21 phase chart.
	 * @param S22dBShowButton Shows or hides the S22 dB chart.
	 * @param S22phaseShowButton Shows or hides the S22 phase chart.
	 * @param S11markerPane The marker pane over the S11 charts.
	 * @param S12markerPane The marker pane over the S12 charts.
	 * @param S21markerPane The marker pane over the S21 charts.
	 * @param S22markerPane The marker pane over the S22 charts.
	 * @param showCursorMarkerCheck The cursor marker check box.
	 * @param dBStartInput Lower bound of the dB axes.
	 * @param dBStopInput Upper bound of the dB axes.
	 * @param phaseStartInput Lower bound of the phase axes.
	 * @param phaseStopInput Upper bound of the phase axes.
	 * @param freqStartInput Lower bound of the frequency axes.
	 * @param freqStopInput Upper bound of the frequency axes.
	 * @param freqStartMultiplicator Unit of the lower bound, or "use marker".
	 * @param freqStopMultiplicator Unit of the upper bound, or "use marker".
	 * @param dBRangeMenu The menu holding the dB range inputs.
	 * @param phaseRangeMenu The menu holding the phase range inputs.
	 * @param frequencyRangeMenu The menu holding the frequency range inputs.
	 * @param loadedFileSelectors The list whose slot 0 holds the check boxes of the loaded readings.
	 * @param S11markerAddMenu The context menu of the S11 cursor-detect button.
	 * @param S12markerAddMenu The context menu of the S12 cursor-detect button.
	 * @param S21markerAddMenu The context menu of the S21 cursor-detect button.
	 * @param S22markerAddMenu The context menu of the S22 cursor-detect button.
	 */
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
			ContextMenu S11markerAddMenu, ContextMenu S12markerAddMenu, ContextMenu S21markerAddMenu, ContextMenu S22markerAddMenu) {
		// The pair order sets the order used when placing markers and finding the pane under the
		// cursor. Note that the frequency inputs arrive here as start input, stop input, start
		// unit, stop unit, but are passed on as start input, start unit, stop input, stop unit,
		// matching ChartMgr's parameter order.
		super(List.of(
				new ChartPair(S11dBChart, S11phaseChart, S11dBShowButton, S11phaseShowButton, S11markerPane, S11markerAddMenu, 0),
				new ChartPair(S12dBChart, S12phaseChart, S12dBShowButton, S12phaseShowButton, S12markerPane, S12markerAddMenu, 1),
				new ChartPair(S21dBChart, S21phaseChart, S21dBShowButton, S21phaseShowButton, S21markerPane, S21markerAddMenu, 2),
				new ChartPair(S22dBChart, S22phaseChart, S22dBShowButton, S22phaseShowButton, S22markerPane, S22markerAddMenu, 3)),
				loadedFileSelectors, showCursorMarkerCheck, dBStartInput, dBStopInput, phaseStartInput, phaseStopInput,
				freqStartInput, freqStartMultiplicator, freqStopInput, freqStopMultiplicator);
	}

	/**
	 * Names a two-port reading's series after the parameter.
	 * @param reading The reading.
	 * @param parameter The parameter index.
	 * @return "S11", "S12", "S21" or "S22", or {@code null} for one-port readings.
	 */
	@Override
	String seriesName(BoardReading reading, int parameter) {
		// Only readings with a negative sweep mode get a name. The parameter is used directly as
		// an index, so it must lie in 0..3: parameter 2 gives "S21", and reading 2 on that pair
		// becomes the series "3 : S21". A null makes updateChart stop adding series for this pair
		// at that reading.
		return reading.getSweepMode() < 0 ? parameterNames[parameter] : null;
	}
}

/*
 * Sets up the single-port tab on the shared chart manager base class. The constructor hands over
 * one chart pair with parameter index 0, so this tab shows the first parameter of every loaded
 * reading. Trace names come from seriesName, which names a trace after the reading's sweep mode.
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

import main.Main;

/**
 * Manages the single-port tab: a dB chart over a phase chart showing the first parameter of every loaded reading
 * (the one-port transmission or reflection reading; S11 of two-port readings, whose tab this is not).
 */
public class SinglePortChartMgr extends ChartMgr {
	/**
	 * Prepares the single-port charts and their controls.
	 * @param dBChart The dB chart.
	 * @param phaseChart The phase chart.
	 * @param markerPane The marker pane lying over both charts.
	 * @param dBShowButton Shows or hides the dB chart.
	 * @param phaseShowButton Shows or hides the phase chart.
	 * @param loadedFileSelectors The list whose slot 0 holds the check boxes of the loaded readings.
	 * @param dBStartInput Lower bound of the dB axis.
	 * @param dBStopInput Upper bound of the dB axis.
	 * @param phaseStartInput Lower bound of the phase axis.
	 * @param phaseStopInput Upper bound of the phase axis.
	 * @param freqRangeStartInput Lower bound of the frequency axes.
	 * @param freqRangeStartMultiplicator Its unit, or "use marker".
	 * @param freqRangeStopInput Upper bound of the frequency axes.
	 * @param freqRangeStopMultiplicator Its unit, or "use marker".
	 * @param showCursorMarkerCheck The cursor marker check box.
	 * @param dBRangeMenu The menu holding the dB range inputs.
	 * @param phaseRangeMenu The menu holding the phase range inputs.
	 * @param frequencyRangeMenu The menu holding the frequency range inputs.
	 * @param markerAddMenu The context menu of the charts' cursor-detect button.
	 */
	public SinglePortChartMgr(XYChart<Number, Number> dBChart, XYChart<Number, Number> phaseChart, AnchorPane markerPane,
			RadioButton dBShowButton, RadioButton phaseShowButton, ArrayList<ArrayList<CheckBox>> loadedFileSelectors,
			TextField dBStartInput, TextField dBStopInput, TextField phaseStartInput, TextField phaseStopInput,
			TextField freqRangeStartInput, ChoiceBox<String> freqRangeStartMultiplicator, TextField freqRangeStopInput,
			ChoiceBox<String> freqRangeStopMultiplicator, CheckBox showCursorMarkerCheck, MenuButton dBRangeMenu,
			MenuButton phaseRangeMenu, MenuButton frequencyRangeMenu, ContextMenu markerAddMenu) {
		// There is only one pair, so this tab has one marker pane and one cursor-detect menu; the
		// range inputs, check boxes and cursor marker box go unchanged to the base class, which
		// holds them for all pairs.
		super(List.of(new ChartPair(dBChart, phaseChart, dBShowButton, phaseShowButton, markerPane, markerAddMenu, 0)),
				loadedFileSelectors, showCursorMarkerCheck, dBStartInput, dBStopInput, phaseStartInput, phaseStopInput,
				freqRangeStartInput, freqRangeStartMultiplicator, freqRangeStopInput, freqRangeStopMultiplicator);
	}

	/**
	 * Names a reading's series after its sweep mode.
	 * @param reading The reading.
	 * @param parameter Always 0.
	 * @return {@code Main.transmissionChartSeriesName} for transmission readings, otherwise
	 * {@code Main.reflectionChartSeriesName}.
	 */
	@Override
	String seriesName(BoardReading reading, int parameter) {
		// The reading's sweep mode is compared with the transmission calibration mode by ==. Every
		// other mode gets the reflection name, and the parameter argument plays no part, so each
		// trace of one reading gets the same name.
		return reading.getSweepMode() == Main.transmissionCalibrationMode ?
				Main.transmissionChartSeriesName : Main.reflectionChartSeriesName;
	}
}

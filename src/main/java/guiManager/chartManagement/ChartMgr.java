/*
 * Shared base of the chart managers: it holds a list of chart pairs and wires each pair's charts,
 * axes, show buttons, marker pane and cursor-detect control in the constructor. Axis scale, bound
 * and transform changes, together with chart visibility, all go to scheduleRedraw, which groups
 * them into one later redraw of every marker and the cursor marker. updateChart rebuilds the
 * series from the readings held by Main, then applies series visibility and, if a manual frequency
 * range is active, that range. The frequency range comes from frequencyBound, which reads each
 * input as Hz or as a marker number; updateMarkersFrequencyRange either fixes every frequency axis
 * or switches them back to auto-ranging. The static lastMarkerMenuRequest is shared by all
 * managers, so only the manager whose charts received the latest marker menu request reports a new
 * marker frequency.
 */
package guiManager.chartManagement;

import dataManager.BoardReading;
import dataManager.GraphData;

import guiManager.markers.ChartMarkerManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import main.Controller;
import main.Main;

/**
 * What the single-port and dual-port chart managers share. Each chart pair (a dB chart over a phase chart) lies in a
 * stack pane under a marker pane and a transparent cursor-detect button, which this class lays exactly over the plot
 * area of the phase chart; the button's context menu adds markers.
 */
abstract class ChartMgr implements IChartManager {
	/**
	 * Width of every value axis, so that the plot areas of a dB chart and the phase chart below it line up.
	 */
	private static final double valueAxisWidth = 65;
	/**
	 * Writes frequency axis ticks in the largest fitting unit of {@code Main.frequencyMultiplicators}.
	 */
	private static final StringConverter<Number> frequencyFormatter = new StringConverter<>() {
		/**
		 * Formats a frequency.
		 * @param value The frequency in Hz.
		 * @return The frequency with its unit, e.g. "1.5 GHz".
		 */
		@Override
		public String toString(Number value) {
			// The unit index grows while the magnitude reaches the next power of 1000 and is
			// capped at the last unit. For 1.5e9 it moves through 1e3, 1e6 and 1e9, stopping at 3
			// when the array has more entries, and the result is 1.5 followed by unit 3. Math.abs
			// lets negative values get units too.
			int unit = 0;
			while (unit < Main.frequencyMultiplicators.length - 1 && Math.abs(value.doubleValue()) >= Math.pow(1000, unit + 1)) unit++;
			// "0.###" prints up to three decimals without trailing zeros, so 2.5e6 Hz gives "2.5"
			// before the unit. The separator follows the default locale.
			return new DecimalFormat("0.###").format(value.doubleValue() / Math.pow(1000, unit))
					+ " " + Main.frequencyMultiplicators[unit];
		}

		/**
		 * Not used by axes.
		 * @param text Ignored.
		 * @return {@code null}.
		 */
		@Override
		public Number fromString(String text) {
			return null;
		}
	};
	/**
	 * The manager whose charts got the last marker menu request.
	 */
	private static ChartMgr lastMarkerMenuRequest = null;

	/**
	 * A dB chart over a phase chart, with its controls.
	 * @param dBChart The dB chart.
	 * @param phaseChart The phase chart.
	 * @param dBShowButton Shows or hides the dB chart.
	 * @param phaseShowButton Shows or hides the phase chart.
	 * @param markerPane The marker pane lying over both charts.
	 * @param markerAddMenu The context menu of the pair's cursor-detect button.
	 * @param parameter Index of the reading parameter the pair shows.
	 */
	record ChartPair(XYChart<Number, Number> dBChart, XYChart<Number, Number> phaseChart, RadioButton dBShowButton,
			RadioButton phaseShowButton, AnchorPane markerPane, ContextMenu markerAddMenu, int parameter) {}

	/**
	 * The chart pairs of this manager.
	 */
	private final List<ChartPair> pairs;
	/**
	 * Slot 0 holds the check boxes of the loaded readings, shared with the main window.
	 */
	private final ArrayList<ArrayList<CheckBox>> loadedFileSelectors;
	/**
	 * Ticked when the cursor marker must follow the mouse.
	 */
	private final CheckBox showCursorMarkerCheck;
	/**
	 * Frequency range inputs.
	 */
	private final TextField freqStartInput, freqStopInput;
	/**
	 * Units of the frequency range inputs; the entry after the units means "use marker".
	 */
	private final ChoiceBox<String> freqStartMultiplicator, freqStopMultiplicator;
	/**
	 * The markers drawn on this manager's charts.
	 */
	private final ArrayList<ChartMarkerManager> markers = new ArrayList<>();
	/**
	 * The marker that follows the mouse.
	 */
	private final ChartMarkerManager cursorMarker = new ChartMarkerManager();
	/**
	 * Whether the frequency axes follow the readings ({@code Controller.enableFrequencyAutoRange}).
	 */
	private boolean frequencyAutoRange = true;
	/**
	 * Frequency under the cursor at the last marker menu request on this manager's charts.
	 */
	private double newMarkerX = -1;
	/**
	 * Whether a redraw of the markers is waiting to run.
	 */
	private boolean redrawScheduled = false;

	/**
	 * Prepares the charts, show buttons, range inputs, cursor-detect buttons and cursor marker.
	 * @param pairs The chart pairs.
	 * @param loadedFileSelectors The list whose slot 0 holds the check boxes of the loaded readings.
	 * @param showCursorMarkerCheck The cursor marker check box.
	 * @param dBStartInput Lower bound of the dB axes.
	 * @param dBStopInput Upper bound of the dB axes.
	 * @param phaseStartInput Lower bound of the phase axes.
	 * @param phaseStopInput Upper bound of the phase axes.
	 * @param freqStartInput Lower bound of the frequency axes.
	 * @param freqStartMultiplicator Its unit.
	 * @param freqStopInput Upper bound of the frequency axes.
	 * @param freqStopMultiplicator Its unit.
	 */
	ChartMgr(List<ChartPair> pairs, ArrayList<ArrayList<CheckBox>> loadedFileSelectors, CheckBox showCursorMarkerCheck,
			TextField dBStartInput, TextField dBStopInput, TextField phaseStartInput, TextField phaseStopInput,
			TextField freqStartInput, ChoiceBox<String> freqStartMultiplicator, TextField freqStopInput,
			ChoiceBox<String> freqStopMultiplicator) {
		this.pairs = pairs;
		this.loadedFileSelectors = loadedFileSelectors;
		this.showCursorMarkerCheck = showCursorMarkerCheck;
		this.freqStartInput = freqStartInput;
		this.freqStopInput = freqStopInput;
		this.freqStartMultiplicator = freqStartMultiplicator;
		this.freqStopMultiplicator = freqStopMultiplicator;

		// The cursor marker starts grey and hidden; updateCursorMarker shows it only while its
		// check box is ticked.
		cursorMarker.getTitleRow().setColor(Color.GRAY);
		cursorMarker.getTitleRow().setShown(false);
		// A single listener is shared by every axis and chart, and scheduleRedraw merges its many
		// calls into one redraw.
		ChangeListener<Object> redraw = (obs, oldValue, newValue) -> scheduleRedraw();
		for (ChartPair pair : pairs) {
			for (XYChart<Number, Number> chart : List.of(pair.dBChart(), pair.phaseChart())) {
				Color traceColor = chart == pair.dBChart() ? Controller.defaultdBColor : Controller.defaultPhaseColor;
				StringBuilder style = new StringBuilder();
				// Modena colours the n-th series, its line and its legend symbol with CHART_COLOR_n.
				for (int color = 0; color < 8; color++) {
					Color current = traceColor.deriveColor(color * 45, 1, 1, 1);
					style.append(String.format("CHART_COLOR_%d: #%02x%02x%02x; ", color + 1, Math.round(current.getRed() * 255),
							Math.round(current.getGreen() * 255), Math.round(current.getBlue() * 255)));
				}
				chart.setStyle(style.toString());
				// A zero minimum height lets a hidden chart shrink to the zero maximum height that
				// bindShowButton gives it.
				chart.setMinHeight(0);

				NumberAxis xAxis = (NumberAxis) chart.getXAxis();
				NumberAxis yAxis = (NumberAxis) chart.getYAxis();
				xAxis.setTickLabelFormatter(frequencyFormatter);
				// The tick spacing of the frequency axis is recomputed whenever the axis is
				// resized.
				xAxis.widthProperty().addListener((obs, oldValue, newValue) -> computeTickUnit(xAxis));
				// Controller.enableFrequencyAutoRange writes the bounds while auto-ranging is on, which leaves the
				// tick marks as they were: they are recomputed when it turns auto-ranging off.
				xAxis.autoRangingProperty().addListener((obs, oldValue, newValue) ->
				{
					if (!newValue) xAxis.invalidateRange(List.of());
				});
				yAxis.setPrefWidth(valueAxisWidth);
				yAxis.heightProperty().addListener((obs, oldValue, newValue) ->
				{
					// Only a manually ranged value axis needs this, because an auto-ranging
					// NumberAxis picks its own tick unit.
					if (!yAxis.isAutoRanging()) computeTickUnit(yAxis);
				});
				for (NumberAxis axis : List.of(xAxis, yAxis)) {
					// Scale, lower bound and scene transform together decide where a value lands
					// on screen, so a change in any of them moves the markers.
					axis.scaleProperty().addListener(redraw);
					axis.lowerBoundProperty().addListener(redraw);
					axis.localToSceneTransformProperty().addListener(redraw);
				}
				chart.visibleProperty().addListener(redraw);
				// Charts start in frequency auto-range mode, which matches the initial value of
				// frequencyAutoRange.
				Controller.enableFrequencyAutoRange(chart);
			}
			bindShowButton(pair.dBShowButton(), pair.dBChart());
			bindShowButton(pair.phaseShowButton(), pair.phaseChart());
			// The cursor marker gets no change callback, unlike the markers added through
			// addMarker.
			cursorMarker.addCharts(pair.markerPane(), pair.dBChart(), pair.phaseChart(), pair.parameter(), null);
			prepareCursorDetect(pair);
		}

		// An edit to either bound re-reads both inputs, so the range applies as soon as both are
		// valid with start below stop.
		dBStartInput.textProperty().addListener((obs, oldValue, newValue) -> updateValueRange(dBStartInput, dBStopInput, true));
		dBStopInput.textProperty().addListener((obs, oldValue, newValue) -> updateValueRange(dBStartInput, dBStopInput, true));
		phaseStartInput.textProperty().addListener((obs, oldValue, newValue) -> updateValueRange(phaseStartInput, phaseStopInput, false));
		phaseStopInput.textProperty().addListener((obs, oldValue, newValue) -> updateValueRange(phaseStartInput, phaseStopInput, false));
		for (ChoiceBox<String> multiplicator : List.of(freqStartMultiplicator, freqStopMultiplicator)) {
			// An empty unit box defaults to "MHz", so frequencyBound always has a unit to convert
			// or an index to compare.
			if (multiplicator.getValue() == null) multiplicator.setValue("MHz");
			multiplicator.valueProperty().addListener((obs, oldValue, newValue) -> updateMarkersFrequencyRange());
		}
		freqStartInput.textProperty().addListener((obs, oldValue, newValue) -> updateMarkersFrequencyRange());
		freqStopInput.textProperty().addListener((obs, oldValue, newValue) -> updateMarkersFrequencyRange());
		// Any toggle of the box hides the cursor marker; when the box is ticked, the next
		// updateCursorMarker call shows it again.
		showCursorMarkerCheck.selectedProperty().addListener((obs, oldValue, newValue) -> removeCursorMarker());
	}

	/**
	 * Returns the name of the series of a reading on a chart pair.
	 * @param reading The reading.
	 * @param parameter The parameter the chart pair shows.
	 * @return The series name, or {@code null} if this manager does not plot such readings.
	 */
	abstract String seriesName(BoardReading reading, int parameter);

	/**
	 * Shows or hides a chart with a show button; a hidden chart keeps its width, so its axis still converts positions.
	 * @param button The show button.
	 * @param chart The chart.
	 */
	private static void bindShowButton(RadioButton button, XYChart<Number, Number> chart) {
		ChangeListener<Boolean> show = (obs, oldValue, shown) ->
		{
			chart.setVisible(shown);
			// A zero maximum height lets the hidden chart collapse vertically, while its width and
			// axis stay intact.
			chart.setMaxHeight(shown ? Double.MAX_VALUE : 0);
		};
		button.selectedProperty().addListener(show);
		// The listener is called once by hand so the chart matches the button's state before its
		// first change.
		show.changed(null, null, button.isSelected());
	}

	/**
	 * Lays the cursor-detect button of a chart pair (the control in the pair's stack whose context menu is the pair's
	 * marker menu) over the plot area of the phase chart, and records the frequency of its marker menu requests.
	 * @param pair The chart pair.
	 */
	private void prepareCursorDetect(ChartPair pair) {
		Parent stack = pair.markerPane().getParent();
		// A marker pane with no parent has no stack, so no cursor-detect control is placed for
		// that pair.
		if (stack == null) return;
		NumberAxis xAxis = (NumberAxis) pair.phaseChart().getXAxis();
		for (Node node : stack.getChildrenUnmodifiable()) {
			// The pair's detector is the control in the stack whose context menu is exactly this
			// pair's marker menu.
			if (!(node instanceof Control detector) || detector.getContextMenu() != pair.markerAddMenu()) continue;
			// An unmanaged node is not resized by the stack's layout, so the bounds set by place
			// stay as they are.
			detector.setManaged(false);
			ChangeListener<Object> place = (obs, oldValue, newValue) ->
			{
				// The axis bounds are mapped through the scene into the stack's coordinates, which
				// gives the plot area's horizontal extent. An axis running from x = 65 to x = 865
				// in the stack places the detector at x = 65 with width 800, spanning the full
				// stack height.
				Bounds plot = stack.sceneToLocal(xAxis.localToScene(xAxis.getLayoutBounds()));
				detector.resizeRelocate(plot.getMinX(), 0, plot.getWidth(), stack.getLayoutBounds().getHeight());
			};
			// The detector is placed again whenever the axis moves, the axis changes width or the
			// stack is resized.
			xAxis.localToSceneTransformProperty().addListener(place);
			xAxis.widthProperty().addListener(place);
			stack.layoutBoundsProperty().addListener(place);
			// As an event filter it runs before the request reaches the control's handlers, so the
			// frequency is stored before the menu's actions can read it.
			detector.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event ->
			{
				// The mouse position is converted from scene to axis coordinates, then to a
				// frequency on the phase chart's x axis.
				newMarkerX = xAxis.getValueForDisplay(xAxis.sceneToLocal(event.getSceneX(), event.getSceneY()).getX()).doubleValue();
				// The field is static, so a request on another manager's charts makes
				// getNewMarkerXValue of this one return -1.
				lastMarkerMenuRequest = this;
			});
		}
	}

	/**
	 * Redraws the markers once the current layout is done.
	 */
	private void scheduleRedraw() {
		// Many property changes within one layout pass, such as a resize moving every axis,
		// schedule only a single runLater.
		if (redrawScheduled) return;
		redrawScheduled = true;
		Platform.runLater(() ->
		{
			// The flag is cleared before drawing, so changes caused by the redraw itself can
			// schedule a fresh one.
			redrawScheduled = false;
			for (ChartMarkerManager marker : markers) marker.redraw();
			cursorMarker.redraw();
		});
	}

	/**
	 * Sets the tick unit of an axis that is laid out.
	 * @param axis The axis.
	 */
	private static void computeTickUnit(NumberAxis axis) {
		if (Math.max(axis.getWidth(), axis.getHeight()) > 0) Controller.computeTickUnit(axis);
	}

	/**
	 * Rebuilds the series of every chart from the readings held by {@code Main}.
	 */
	@Override
	public void updateChart() {
		for (ChartPair pair : pairs) {
			ArrayList<XYChart.Series<Number, Number>> dBSeries = new ArrayList<>(), phaseSeries = new ArrayList<>();
			for (int reading = 0; reading < Main.getBoardReadingAmount(); reading++) {
				String name = seriesName(Main.getBoardReading(reading), pair.parameter());
				// Series are built from reading 0 up to the first reading seriesName rejects, so
				// series i always belongs to reading i, which updateChartSeriesVisibility relies
				// on.
				if (name == null) break;
				ArrayList<XYChart.Data<Number, Number>> dBData = new ArrayList<>(), phaseData = new ArrayList<>();
				// Each reading holds one point list per parameter; the pair's parameter picks the
				// list it plots.
				for (GraphData point : Main.getBoardReading(reading).getReading()[pair.parameter()]) {
					dBData.add(new XYChart.Data<>(point.getFrequency(), point.getdB()));
					phaseData.add(new XYChart.Data<>(point.getFrequency(), point.getPhase()));
				}
				// Names carry the 1-based reading number, so reading 0 on a pair for parameter
				// "S21" becomes "1 : S21".
				dBSeries.add(new XYChart.Series<>((reading + 1) + " : " + name, FXCollections.observableArrayList(dBData)));
				phaseSeries.add(new XYChart.Series<>((reading + 1) + " : " + name, FXCollections.observableArrayList(phaseData)));
			}
			// The series' line nodes can exist only after the series are added to a chart, so the
			// line width is set after setAll.
			pair.dBChart().getData().setAll(dBSeries);
			pair.phaseChart().getData().setAll(phaseSeries);
			// The dB list is reused here only so that one loop styles the lines of both charts.
			dBSeries.addAll(phaseSeries);
			for (XYChart.Series<Number, Number> series : dBSeries) {
				if (series.getNode() != null) series.getNode().setStyle("-fx-stroke-width: 1.5px;");
			}
		}
		updateChartSeriesVisibility();
		if (!frequencyAutoRange) updateMarkersFrequencyRange(); //a bound left empty follows the new readings
	}

	/**
	 * Shows series i of every chart only while check box i of the loaded files list is ticked.
	 */
	@Override
	public void updateChartSeriesVisibility() {
		// With no check box list, every series counts as unchecked-free and stays visible.
		List<CheckBox> selectors = loadedFileSelectors.isEmpty() ? List.of() : loadedFileSelectors.get(0);
		for (ChartPair pair : pairs) {
			for (XYChart<Number, Number> chart : List.of(pair.dBChart(), pair.phaseChart())) {
				for (int series = 0; series < chart.getData().size(); series++) {
					Node line = chart.getData().get(series).getNode();
					// Series without a check box stay visible: with three series and two boxes,
					// series 2 is always shown.
					if (line != null) line.setVisible(series >= selectors.size() || selectors.get(series).isSelected());
				}
			}
		}
		// The markers are redrawn because the set of visible traces they attach to may have
		// changed.
		scheduleRedraw();
	}

	/**
	 * Applies the frequency range inputs: a bound left empty (or invalid) follows the main reading, or all readings
	 * if there is no main one; with both empty the axes follow the readings again.
	 */
	@Override
	public void updateMarkersFrequencyRange() {
		long start = frequencyBound(freqStartInput, freqStartMultiplicator);
		long stop = frequencyBound(freqStopInput, freqStopMultiplicator);
		// With both bounds missing, the axes return to auto-ranging once; if they already
		// auto-range, nothing happens.
		if (start < 0 && stop < 0) {
			if (frequencyAutoRange) return;
			frequencyAutoRange = true;
			for (ChartPair pair : pairs) {
				Controller.enableFrequencyAutoRange(pair.dBChart());
				Controller.enableFrequencyAutoRange(pair.phaseChart());
			}
			return;
		}
		if (start < 0 || stop < 0) {
			// With no readings, a missing bound cannot be filled in, so the inputs are left
			// unapplied until readings exist.
			if (Main.getBoardReadingAmount() == 0) return;
			int main = Main.getMainBoardReadingIndex();
			// A negative main index means there is no main reading. Example: start 2,000,000 Hz
			// with stop empty and a main reading ending at 3,000,000,000 Hz gives the range
			// 2e6..3e9 Hz.
			if (start < 0) start = main >= 0 ? Main.getBoardReading(main).getMinFreq() : Main.getReadingsMinFreq();
			if (stop < 0) stop = main >= 0 ? Main.getBoardReading(main).getMaxFreq() : Main.getReadingsMaxFreq();
		}
		// An empty or inverted range leaves the axes and frequencyAutoRange exactly as they were.
		if (stop <= start) return;

		frequencyAutoRange = false;
		for (ChartPair pair : pairs) {
			for (XYChart<Number, Number> chart : List.of(pair.dBChart(), pair.phaseChart())) {
				NumberAxis axis = (NumberAxis) chart.getXAxis();
				// Bounds set while auto-ranging is off also stop Controller.enableFrequencyAutoRange.
				axis.setAutoRanging(false);
				axis.setLowerBound(start);
				axis.setUpperBound(stop);
				computeTickUnit(axis);
			}
		}
	}

	/**
	 * Reads a frequency range bound.
	 * @param input The bound input.
	 * @param multiplicator Its unit, or "use marker" (the entry after the units) when the input holds a marker number.
	 * @return The bound in Hz, or -1 if the input is empty or invalid or names no marker.
	 */
	private long frequencyBound(TextField input, ChoiceBox<String> multiplicator) {
		if (input.getText() == null || input.getText().isBlank()) return -1;
		try {
			// The selected index equals the number of units only for the extra "use marker" entry
			// that follows them.
			if (multiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length) {
				int markerNumber = Integer.parseInt(input.getText().trim());
				// Only markers of this manager are searched, and a marker's pinned frequency is
				// used as the bound.
				for (ChartMarkerManager marker : markers) if (marker.getMarkerNumber() == markerNumber) return marker.getXAxisPinPoint();
				return -1;
			}
			long unit = Controller.userInputMultiplicatorConversion(multiplicator.getValue());
			// A comma is accepted as the decimal separator: "1,5" with a unit of 1,000,000 gives
			// 1,500,000 Hz.
			double bound = Double.parseDouble(input.getText().replace(',', '.')) * unit;
			// A negative unit or product counts as invalid, and the cast drops any fraction of a
			// hertz.
			return unit < 0 || bound < 0 ? -1 : (long) bound;
		} catch (NumberFormatException exception) {
			return -1;
		}
	}

	/**
	 * Applies a pair of value range inputs to the dB or phase axes: both valid with start below stop set the range,
	 * anything else lets the axes follow the data.
	 * @param startInput The lower bound input.
	 * @param stopInput The upper bound input.
	 * @param dB {@code true} for the dB axes, {@code false} for the phase axes.
	 */
	private void updateValueRange(TextField startInput, TextField stopInput, boolean dB) {
		double start, stop;
		try {
			start = Double.parseDouble(startInput.getText().replace(',', '.'));
			stop = Double.parseDouble(stopInput.getText().replace(',', '.'));
		} catch (NullPointerException | NumberFormatException exception) {
			start = stop = Double.NaN;
		}
		for (ChartPair pair : pairs) {
			NumberAxis axis = (NumberAxis) (dB ? pair.dBChart() : pair.phaseChart()).getYAxis();
			// Any pair of inputs that is not strictly rising switches auto-ranging back on: start
			// 10 with stop -5 does this, and so does an unparsable input.
			axis.setAutoRanging(!(start < stop));
			if (start < stop) {
				axis.setLowerBound(start);
				axis.setUpperBound(stop);
				computeTickUnit(axis);
			}
		}
	}

	/**
	 * Returns the frequency under the cursor at the last marker menu request, if it was on this manager's charts.
	 * @return The frequency in Hz, or -1.
	 */
	@Override
	public double getNewMarkerXValue() {
		// This is a reference comparison with the static last-request owner, so -1 also comes back
		// before any request has been made.
		return lastMarkerMenuRequest == this ? newMarkerX : -1;
	}

	/**
	 * Draws a marker on every chart pair of this manager.
	 * @param marker The marker.
	 * @param colors The marker colours, or {@code null} to keep the marker's own.
	 * @param frequency The wanted frequency in Hz.
	 * @param series Indices of the traces to mark.
	 * @param number The marker number.
	 * @param onChange Run after each change of the marker frequency.
	 * @return The frequency of the data point the marker was placed at.
	 */
	@Override
	public long addMarker(ChartMarkerManager marker, Color[] colors, double frequency, int[] series, int number, Runnable onChange) {
		// Number, traces and colours are set before the marker joins the charts, and updateMarker
		// runs only after it has been added to every pair.
		marker.setMarkerNumber(number);
		for (int current : series) marker.addMarkedSeries(current);
		if (colors != null) marker.setMarkerColors(colors);
		for (ChartPair pair : pairs) {
			marker.addCharts(pair.markerPane(), pair.dBChart(), pair.phaseChart(), pair.parameter(), onChange);
		}
		// The requested frequency is truncated to whole hertz; the marker then pins to a data
		// point, which can differ from the request.
		marker.updateMarker((long) frequency);
		// The check keeps a marker that is added again from being listed twice and so redrawn
		// twice.
		if (!markers.contains(marker)) markers.add(marker);
		return marker.getXAxisPinPoint();
	}

	/**
	 * Takes a marker off every chart pair of this manager.
	 * @param marker The marker.
	 */
	@Override
	public void removeMarker(ChartMarkerManager marker) {
		// The marker is taken off each pair's marker pane, then dropped from the list so redraws
		// skip it.
		for (ChartPair pair : pairs) marker.removeCharts(pair.markerPane());
		markers.remove(marker);
	}

	/**
	 * Takes all markers off this manager's charts.
	 */
	@Override
	public void removeAllMarkers() {
		// A copy is iterated because removeMarker removes from markers, which would otherwise
		// throw ConcurrentModificationException.
		for (ChartMarkerManager marker : new ArrayList<>(markers)) removeMarker(marker);
	}

	/**
	 * Finds the marker pane of the chart pair whose stack holds the mouse.
	 * @param event A mouse event.
	 * @return The marker pane, or {@code null}.
	 */
	@Override
	public AnchorPane getPaneUnderCursor(MouseEvent event) {
		for (ChartPair pair : pairs) {
			Parent stack = pair.markerPane().getParent();
			if (stack == null) continue;
			Point2D mouse = stack.sceneToLocal(event.getSceneX(), event.getSceneY());
			// The mouse point is tested in each stack's own coordinates, and the first pair whose
			// stack contains it wins.
			if (stack.getLayoutBounds().contains(mouse)) return pair.markerPane();
		}
		return null;
	}

	/**
	 * Shows the cursor marker at a frequency if its check box is ticked.
	 * @param frequency The frequency in Hz.
	 */
	@Override
	public void updateCursorMarker(long frequency) {
		if (!showCursorMarkerCheck.isSelected()) return;
		// The first update after the box is ticked unhides the marker; later updates only move it.
		if (!cursorMarker.getTitleRow().isShown()) cursorMarker.getTitleRow().setShown(true);
		cursorMarker.updateMarker(frequency);
	}

	/**
	 * Hides the cursor marker.
	 */
	@Override
	public void removeCursorMarker() {
		// The check keeps a redundant setShown(false) from reaching the marker when it is already
		// hidden.
		if (cursorMarker.getTitleRow().isShown()) cursorMarker.getTitleRow().setShown(false);
	}
}

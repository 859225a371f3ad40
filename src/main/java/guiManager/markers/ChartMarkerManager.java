/*
 * Keeps one marker's frequency, number, highlight and marked-trace rows, and draws the marker as
 * JavaFX shapes into a Group added to each marker pane it is attached to. Every change to the
 * frequency, the number, the selection or the marked traces, and every row setter in MarkerSeries,
 * ends in redraw. redraw clears each group and rebuilds it from the charts' current axes, so the
 * drawing is never patched piece by piece. Frequencies come from the readings held by Main:
 * updateMarker snaps to the parameter-0 data points of the marked traces, while redraw looks up
 * points in the parameter each chart pair shows. Nothing is drawn until addCharts has attached a
 * pane and updateMarker has set a frequency.
 */
package guiManager.markers;

import dataManager.GraphData;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.text.Text;

import main.Main;

/**
 * A marker drawn on every chart pair that a chart manager gives it (the single-port charts and the four dual-port
 * chart pairs): on each visible chart a vertical line at the marker frequency, the marker number, and a point (with
 * its comment) on each marked and shown trace. The marker frequency is always that of a data point of a marked trace.
 */
public class ChartMarkerManager implements IChartMarker {
	/**
	 * Marker colours, picked by marker number; blue and red are left to the traces.
	 */
	private static final Color[] palette = {Color.GREEN, Color.DARKORANGE, Color.MAGENTA, Color.TEAL,
			Color.SADDLEBROWN, Color.GOLDENROD, Color.DEEPPINK, Color.DARKVIOLET};

	/**
	 * A chart pair the marker is drawn on.
	 * @param pane The marker pane lying over the pair.
	 * @param dBChart The dB chart.
	 * @param phaseChart The phase chart.
	 * @param parameter Index of the reading parameter the pair shows.
	 * @param group The marker's drawing in the pane.
	 */
	private record Part(AnchorPane pane, XYChart<Number, Number> dBChart, XYChart<Number, Number> phaseChart,
			int parameter, Group group) {}

	/**
	 * The chart pairs the marker is drawn on.
	 */
	private final ArrayList<Part> parts = new ArrayList<>();
	/**
	 * Run after each change of the marker frequency.
	 */
	private final ArrayList<Runnable> changeListeners = new ArrayList<>();
	/**
	 * The marker list row of the marker itself; holds the colour, visibility and comment of the line.
	 */
	private final MarkerSeriesTitle title = new MarkerSeriesTitle(this);
	/**
	 * One row per marked trace, in trace order.
	 */
	private final ArrayList<MarkerSeries> rows = new ArrayList<>();
	/**
	 * Marker frequency in Hz, -1 before the marker is placed.
	 */
	private long frequency = -1;
	/**
	 * Marker number; 0 draws no number.
	 */
	private int number = 0;
	/**
	 * Whether the marker is highlighted.
	 */
	private boolean selected = false;

	/**
	 * Draws the marker on one more chart pair too.
	 * @param pane The marker pane lying over the pair.
	 * @param dBChart The dB chart.
	 * @param phaseChart The phase chart.
	 * @param parameter Index of the reading parameter the pair shows.
	 * @param onChange Run after each change of the marker frequency (once even if passed again); may be {@code null}.
	 */
	public void addCharts(AnchorPane pane, XYChart<Number, Number> dBChart, XYChart<Number, Number> phaseChart,
			int parameter, Runnable onChange) {
		// The group is unmanaged, so the pane's layout never moves or resizes it. Its shapes use
		// pane coordinates computed in redraw.
		Group group = new Group();
		group.setManaged(false);
		// Mouse events pass through the drawing to the nodes below, so the marker never blocks
		// clicks on the charts.
		group.setMouseTransparent(true);
		pane.getChildren().add(group);
		parts.add(new Part(pane, dBChart, phaseChart, parameter, group));
		// The same listener is kept only once, even when the marker is added to several chart
		// pairs with the same callback.
		if (onChange != null && !changeListeners.contains(onChange)) changeListeners.add(onChange);
		redraw();
	}

	/**
	 * Takes the marker off the chart pairs under a marker pane.
	 * @param pane The marker pane.
	 */
	public void removeCharts(AnchorPane pane) {
		// The loop walks a copy, because parts is changed inside it; removing from the list being
		// iterated would throw. A pane that holds no part of this marker leaves the marker
		// untouched.
		for (Part part : List.copyOf(parts)) {
			if (part.pane() != pane) continue;
			pane.getChildren().remove(part.group());
			parts.remove(part);
		}
	}

	/**
	 * Returns the marker colours.
	 * @return The line colour followed by the point colour of each marked trace.
	 */
	public Color[] getMarkerColors() {
		// The array has one slot for the line plus one per row; e.g. two marked traces give {line,
		// point of trace A, point of trace B}.
		Color[] colors = new Color[rows.size() + 1];
		colors[0] = title.getColor();
		for (int row = 0; row < rows.size(); row++) colors[row + 1] = rows.get(row).getColor();
		return colors;
	}

	/**
	 * Sets the marker colours.
	 * @param colors The line colour followed by the point colours of the marked traces, as given by
	 *               {@link #getMarkerColors()}.
	 */
	public void setMarkerColors(Color[] colors) {
		title.setColor(colors[0]);
		// Extra colours are ignored, and rows beyond a short array keep their own. colors must
		// hold at least one entry. Each setColor redraws on its own.
		for (int row = 0; row < rows.size() && row + 1 < colors.length; row++) rows.get(row).setColor(colors[row + 1]);
	}

	/**
	 * Moves the marker to the data point of a marked trace nearest to the given frequency (to the frequency itself
	 * when no trace is marked) and, if it moved, runs the change listeners.
	 * @param frequency The wanted frequency in Hz.
	 */
	@Override
	public void updateMarker(long frequency) {
		long nearest = -1;
		for (MarkerSeries row : rows) {
			// A row whose index is not below the number of loaded readings is skipped, so a trace
			// index with no reading behind it never reaches Main.getBoardReading.
			if (row.series >= Main.getBoardReadingAmount()) continue;
			for (GraphData point : Main.getBoardReading(row.series).getReading()[0]) {
				// Only parameter 0 of each marked reading is searched. The comparison is strict,
				// so on a tie the point met first wins; e.g. points at 100, 200 and 300 Hz with a
				// wanted 150 give 100, and a wanted 240 gives 200.
				if (nearest < 0 || Math.abs(point.getFrequency() - frequency) < Math.abs(nearest - frequency))
					nearest = point.getFrequency();
			}
		}
		// With no marked trace, or only empty readings, the marker takes the wanted frequency as
		// it is.
		if (nearest < 0) nearest = frequency;
		// An unchanged frequency returns before redraw and the listeners, so a listener that moves
		// the marker again cannot loop forever on the same value.
		if (nearest == this.frequency) return;

		this.frequency = nearest;
		redraw();
		// The listeners run on a copy, so a listener may add or remove listeners without breaking
		// the loop.
		for (Runnable listener : new ArrayList<>(changeListeners)) listener.run();
	}

	/**
	 * Returns the marker number.
	 * @return The marker number.
	 */
	@Override
	public int getMarkerNumber() {
		return number;
	}

	/**
	 * Sets the marker number; a marker without a colour gets the palette colour of its number.
	 * @param number The new marker number.
	 */
	@Override
	public void setMarkerNumber(int number) {
		this.number = number;
		// floorMod keeps the index in range for any number: 1 gives GREEN, 9 gives GREEN again,
		// and 0 gives DARKVIOLET. A colour the marker already has is never replaced.
		if (title.getColor() == null) title.setColor(palette[Math.floorMod(number - 1, palette.length)]);
		redraw();
	}

	/**
	 * Takes the marker off all its chart pairs.
	 */
	@Override
	public void remove() {
		// Only the drawings are detached; rows, frequency and listeners stay, so addCharts can
		// draw the marker again.
		for (Part part : parts) part.pane().getChildren().remove(part.group());
		parts.clear();
	}

	/**
	 * Highlights the marker (thicker line, bigger points) or takes the highlight away.
	 * @param selected {@code true} to highlight the marker.
	 */
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		redraw();
	}

	/**
	 * Tells whether a trace is marked.
	 * @param series Index of the trace.
	 * @return {@code true} if marked.
	 */
	@Override
	public boolean isMarkedSeries(int series) {
		return rows.stream().anyMatch(row -> row.series == series);
	}

	/**
	 * Marks one more trace, with a point of the marker colour.
	 * @param series Index of the trace.
	 */
	@Override
	public void addMarkedSeries(int series) {
		if (isMarkedSeries(series)) return;
		// The insertion keeps rows sorted by trace index; e.g. rows [1, 4] plus 3 inserts at index
		// 1, giving [1, 3, 4]. The new point starts in the line colour.
		int index = 0;
		while (index < rows.size() && rows.get(index).series < series) index++;
		rows.add(index, new MarkerSeries(this, series, title.getColor()));
		redraw();
	}

	/**
	 * Stops marking a trace.
	 * @param series Index of the trace.
	 * @param shiftFollowing {@code true} to lower by one the indices of the marked traces after it.
	 */
	@Override
	public void removeMarkedSeries(int series, boolean shiftFollowing) {
		// With shiftFollowing, rows [1, 3, 4] minus 3 become [1, 3], because trace 4 moved down to
		// index 3 when trace 3 was deleted.
		rows.removeIf(row -> row.series == series);
		if (shiftFollowing) {
			for (MarkerSeries row : rows) if (row.series > series) row.series--;
		}
		redraw();
	}

	/**
	 * Returns how many traces are marked.
	 * @return The amount of marked traces.
	 */
	@Override
	public int getSeriesAmount() {
		return rows.size();
	}

	/**
	 * Returns the marker frequency.
	 * @return The frequency in Hz, -1 before the marker is placed.
	 */
	@Override
	public long getXAxisPinPoint() {
		return frequency;
	}

	/**
	 * Moves the marker to the frequency under a horizontal position of one of its marker panes.
	 * @param x The position relative to the left side of the plot area (the cursor-detect button lies exactly over it).
	 * @param pane The marker pane; nothing happens if it is not one of the marker's.
	 */
	@Override
	public void updateMarkerByPosition(double x, AnchorPane pane) {
		for (Part part : parts) {
			if (part.pane() == pane) {
				// The phase chart's x axis turns the pixel position into a frequency. longValue
				// cuts off the fraction, and updateMarker then snaps the result to a data point.
				updateMarker(((NumberAxis) part.phaseChart().getXAxis()).getValueForDisplay(x).longValue());
				return;
			}
		}
	}

	/**
	 * Returns the marker list row of the marker itself.
	 * @return The title row.
	 */
	@Override
	public MarkerSeriesTitle getTitleRow() {
		return title;
	}

	/**
	 * Returns the marker list rows of the marked traces.
	 * @return One row per marked trace, in trace order.
	 */
	@Override
	public List<MarkerSeries> getSeriesRows() {
		return rows;
	}

	/**
	 * Draws the marker again on all its chart pairs, e.g. after an axis or a trace visibility changed.
	 */
	public void redraw() {
		for (Part part : parts) {
			// Clearing always comes first, so a hidden or unplaced marker leaves every pane empty.
			part.group().getChildren().clear();
			if (!title.isShown() || frequency < 0) continue;
			// numbered starts true when the number is 0 or less, so no label is drawn. Otherwise
			// it flips after the first drawn chart, so each pair gets one label, on the dB chart
			// when it is visible.
			boolean numbered = number <= 0;
			for (XYChart<Number, Number> chart : List.of(part.dBChart(), part.phaseChart())) {
				NumberAxis xAxis = (NumberAxis) chart.getXAxis();
				NumberAxis yAxis = (NumberAxis) chart.getYAxis();
				// A hidden chart, or a frequency outside the current x range, gets no line, which
				// keeps the drawing inside the plot area.
				if (!chart.isVisible() || frequency < xAxis.getLowerBound() || frequency > xAxis.getUpperBound()) continue;

				// Display positions are in axis coordinates, so toPane carries them through scene
				// coordinates into the marker pane. The line then runs from y 0 to the full height
				// of the y axis.
				double x = toPane(part, xAxis, xAxis.getDisplayPosition(frequency), 0).getX();
				double top = toPane(part, yAxis, 0, 0).getY();
				Line line = new Line(x, top, x, toPane(part, yAxis, 0, yAxis.getHeight()).getY());
				line.setStroke(title.getColor());
				line.setStrokeWidth(selected ? 3 : 1.5);
				part.group().getChildren().add(line);
				if (!numbered) {
					// The label is the number followed by the title comment when there is one;
					// e.g. 3 and "peak" give "3 peak", drawn just right of the line near its top.
					addText(part, number + (title.getComment().isEmpty() ? "" : " " + title.getComment()),
							title.getColor(), x + 4, top + 12);
					numbered = true;
				}

				for (MarkerSeries row : rows) {
					// Trace indices must exist both in the chart's series and among Main's
					// readings. A series whose node is hidden by its check box gets no point.
					if (!row.isShown() || row.series >= chart.getData().size()
							|| row.series >= Main.getBoardReadingAmount()) continue;
					Node seriesNode = chart.getData().get(row.series).getNode();
					GraphData[][] reading = Main.getBoardReading(row.series).getReading();
					// A reading with fewer parameters than the pair shows has no point here; e.g.
					// a one-port reading on a pair showing parameter 2.
					if ((seriesNode != null && !seriesNode.isVisible()) || reading.length <= part.parameter()) continue;
					// pointAt gives null when the marker frequency lies outside this parameter's
					// span, and that trace is then skipped.
					GraphData point = pointAt(reading[part.parameter()], frequency);
					if (point == null) continue;
					double value = chart == part.dBChart() ? point.getdB() : point.getPhase();
					// A point whose value or frequency is off either axis would land outside the
					// plot, so it is skipped.
					if (value < yAxis.getLowerBound() || value > yAxis.getUpperBound()
							|| point.getFrequency() < xAxis.getLowerBound() || point.getFrequency() > xAxis.getUpperBound()) continue;

					double pointX = toPane(part, xAxis, xAxis.getDisplayPosition(point.getFrequency()), 0).getX();
					double pointY = toPane(part, yAxis, 0, yAxis.getDisplayPosition(value)).getY();
					// The circle radius grows from 3.5 to 5 when the marker is highlighted, and
					// the row comment sits just above and right of the point.
					part.group().getChildren().add(new Circle(pointX, pointY, selected ? 5 : 3.5, row.getColor()));
					if (!row.getComment().isEmpty()) addText(part, row.getComment(), row.getColor(), pointX + 6, pointY - 6);
				}
			}
		}
	}

	/**
	 * Adds a text to the marker's drawing in a marker pane.
	 * @param part The chart pair.
	 * @param text The text.
	 * @param color Its colour.
	 * @param x Left side of the text in the pane.
	 * @param y Baseline of the text in the pane.
	 */
	private static void addText(Part part, String text, Color color, double x, double y) {
		Text label = new Text(x, y, text);
		label.setFill(color);
		part.group().getChildren().add(label);
	}

	/**
	 * Converts a position of an axis into a position of the marker pane of a chart pair.
	 * @param part The chart pair.
	 * @param axis The axis.
	 * @param x Horizontal position in the axis.
	 * @param y Vertical position in the axis.
	 * @return The position in the marker pane.
	 */
	private static Point2D toPane(Part part, Node axis, double x, double y) {
		// The axis-local point is mapped to the scene and then into the pane, so shapes line up
		// however the charts and the pane are nested.
		return part.pane().sceneToLocal(axis.localToScene(x, y));
	}

	/**
	 * Finds the data point nearest to a frequency.
	 * @param data The points of one reading parameter.
	 * @param frequency The frequency in Hz.
	 * @return The nearest point, or {@code null} if the frequency lies outside the points' span.
	 */
	static GraphData pointAt(GraphData[] data, long frequency) {
		GraphData nearest = null;
		// An empty array leaves min at Long.MAX_VALUE, so every frequency is below it and the
		// result is null.
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		for (GraphData point : data) {
			min = Math.min(min, point.getFrequency());
			max = Math.max(max, point.getFrequency());
			// The comparison is strict, so on equal distances the earlier point is kept.
			if (nearest == null || Math.abs(point.getFrequency() - frequency) < Math.abs(nearest.getFrequency() - frequency))
				nearest = point;
		}
		// The span check turns any frequency outside the data into null; e.g. points at 100 to 300
		// Hz give null for 99 and 301, and the 200 Hz point for 170.
		return frequency < min || frequency > max ? null : nearest;
	}
}

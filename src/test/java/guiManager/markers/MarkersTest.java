/*
 * Tests for markers, reusing the chart tests' helpers to show the window, write readings and call
 * controller methods. Every test starts from an 11-point reading, so frequencies map to points
 * simply: N MHz is point N-1, with dB -(N-1) and phase 2(N-1). The marker list is read through the
 * tree table root, whose children are one title row per marker with series rows beneath. Row
 * actions are reached through the row context menus by item index.
 */
package guiManager.markers;

import static guiManager.chartManagement.ChartsTest.addTrace;
import static guiManager.chartManagement.ChartsTest.call;
import static guiManager.chartManagement.ChartsTest.lines;
import static guiManager.chartManagement.ChartsTest.touchstone;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import guiManager.chartManagement.ChartsTest;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.PickResult;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import main.Controller;
import main.Main;
import main.TestFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Markers of the main window and their list.
 */
@ExtendWith(ApplicationExtension.class)
class MarkersTest {
	/**
	 * The main window's controller.
	 */
	private Controller controller;

	/**
	 * Shows the main window.
	 * @param stage the test's stage.
	 * @throws Exception on any error.
	 */
	@Start
	void start(Stage stage) throws Exception {
		// showMainWindow also clears the readings and the unsaved flag that an earlier test may
		// have left.
		controller = ChartsTest.showMainWindow(stage);
	}

	/**
	 * Opens a one-port reading of 11 points from 1 to 11 MHz (dB -i, phase 2i at point i).
	 * @throws Exception on any error.
	 */
	@BeforeEach
	void open() throws Exception {
		// Each test gets a new program folder for its file.
		call(controller, "loadFileReading", touchstone(TestFolder.use(), "a.s1p", 11, 1000000, 1000000, 0));
	}

	/**
	 * Stops the window's board polling.
	 */
	@AfterEach
	void stop() {
		controller.applicationShutdownRoutine(new WindowEvent(null, WindowEvent.WINDOW_CLOSE_REQUEST));
	}

	/**
	 * Returns the title rows of the marker list.
	 * @return the rows.
	 */
	private List<TreeItem<MarkerSeries>> titles() {
		// One title row per marker, in marker order.
		return controller.markerListTable.getRoot().getChildren();
	}

	/**
	 * Returns the screen point of the phase chart's plot area at a frequency.
	 * @param frequency the frequency in Hz.
	 * @return the point.
	 */
	private Point2D at(double frequency) {
		NumberAxis axis = (NumberAxis) controller.phaseChart.getXAxis();
		// The x position comes from the axis's display position of the frequency; a y of -20 in
		// axis coordinates lies above the axis, inside the plot area.
		return axis.localToScreen(axis.getDisplayPosition(frequency), -20);
	}

	/**
	 * Types a frequency into the marker frequency input and runs a marker command.
	 * @param megahertz the frequency in MHz.
	 * @param command the command's method name.
	 * @throws Exception on any error.
	 */
	private void typed(String megahertz, String command) throws Exception {
		// The text is set on the FX thread first, so the command reads the new value.
		WaitForAsyncUtils.asyncFx(() -> controller.markerFreqInput.setText(megahertz)).get();
		call(controller, command);
	}

	/**
	 * Returns the context menu of the marker list row showing a marker.
	 * @param robot the test's robot.
	 * @param marker the marker.
	 * @return the row's context menu.
	 */
	private static ContextMenu rowMenu(FxRobot robot, IChartMarker marker) {
		// Only rows currently rendered as cells can be found; the match is by identity with the
		// marker's title row.
		return robot.lookup(".tree-table-row-cell").queryAllAs(TreeTableRow.class).stream()
				.filter(row -> row.getItem() == marker.getTitleRow()).findFirst().orElseThrow().getContextMenu();
	}

	/**
	 * A marker is added at the cursor through the charts' context menu at the nearest data point and drawn
	 * there; one is added at a typed frequency; the selected one moves to a typed frequency; all are deleted.
	 * @param robot the test's robot.
	 * @throws Exception on any error.
	 */
	@Test
	void markersAreAddedMovedAndDeleted(FxRobot robot) throws Exception {
		Button detector = controller.markerCursorDetect;
		// The screen point at 4.3 MHz is converted to scene coordinates because the event needs
		// both scene and screen positions.
		Point2D scene = detector.localToScene(detector.screenToLocal(at(4300000)));
		// The context-menu request is fired directly on the detector instead of right-clicking.
		WaitForAsyncUtils.asyncFx(() -> Event.fireEvent(detector, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
				scene.getX(), scene.getY(), at(4300000).getX(), at(4300000).getY(), false, new PickResult(detector, scene.getX(), scene.getY())))).get();
		robot.clickOn(ResourceBundle.getBundle("lang.en-US", Locale.US).getString("main.markers.addMenu.add"));
		WaitForAsyncUtils.waitForFxEvents();
		MarkerSeriesTitle first = (MarkerSeriesTitle) titles().get(0).getValue();
		// 4.3 MHz is 0.3 MHz from 4 MHz and 0.7 MHz from 5 MHz, so the marker snaps to 4 MHz.
		assertEquals(4000000, first.getFrequency());
		MarkerSeries trace = titles().get(0).getChildren().get(0).getValue();
		// At 4 MHz, point 3, the trace row gives dB -3 at index 1 and phase 6 at index 2.
		assertArrayEquals(new Double[] {-3.0}, trace.getPointedValue(1));
		assertArrayEquals(new Double[] {6.0}, trace.getPointedValue(2));
		double x = controller.markerPane.screenToLocal(at(4000000)).getX();
		assertEquals(x, lines(controller.markerPane)[0].getStartX(), 1);

		// 7.6 MHz snaps to 8 MHz, and the second marker gets number 2.
		typed("7.6", "addManualMarker");
		MarkerSeriesTitle second = (MarkerSeriesTitle) titles().get(1).getValue();
		assertEquals(2, second.getNumber());
		assertEquals(8000000, second.getFrequency());
		WaitForAsyncUtils.asyncFx(() -> controller.markerListTable.getSelectionModel().select(titles().get(1))).get();
		// The selected marker moves to 2.2 MHz, which snaps to 2 MHz; with two markers on the pane
		// there are 4 lines.
		typed("2.2", "editSelectedMarkerFreq");
		assertEquals(2000000, second.getFrequency());
		assertEquals(4, lines(controller.markerPane).length);

		call(controller, "deleteAllMarkers");
		assertTrue(titles().isEmpty());
		assertEquals(0, lines(controller.markerPane).length);
	}

	/**
	 * A marker moved from its list row follows the mouse; Escape puts it back, a click keeps the new place.
	 * @param robot the test's robot.
	 * @throws Exception on any error.
	 */
	@Test
	void markerIsDragged(FxRobot robot) throws Exception {
		typed("3", "addManualMarker");
		IChartMarker marker = titles().get(0).getValue().getMarker();
		// The row menu's third item starts moving the marker with the mouse.
		WaitForAsyncUtils.asyncFx(() -> rowMenu(robot, marker).getItems().get(2).fire()).get();
		// 6.1 MHz snaps to 6 MHz while the marker follows the mouse.
		robot.moveTo(at(6100000));
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals(6000000, marker.getXAxisPinPoint());
		// Escape restores the marker's place before the move, 3 MHz.
		robot.type(KeyCode.ESCAPE);
		assertEquals(3000000, marker.getXAxisPinPoint());

		WaitForAsyncUtils.asyncFx(() -> rowMenu(robot, marker).getItems().get(2).fire()).get();
		// The click at 9 MHz fixes the marker there, so the later move to 5 MHz changes nothing.
		robot.moveTo(at(9000000)).clickOn(MouseButton.PRIMARY).moveTo(at(5000000));
		assertEquals(9000000, marker.getXAxisPinPoint());
	}

	/**
	 * Deleting a marker renumbers the following ones, and a frequency range bound that uses a marker keeps
	 * following it under its new number.
	 * @param robot the test's robot.
	 * @throws Exception on any error.
	 */
	@Test
	void deletionRenumbersAndRangeFollowsMarker(FxRobot robot) throws Exception {
		typed("2", "addManualMarker");
		typed("5", "addManualMarker");
		typed("9", "addManualMarker");
		// A reference to the third marker is kept to check its number after the first one is
		// deleted.
		IChartMarker third = titles().get(2).getValue().getMarker();
		WaitForAsyncUtils.asyncFx(() ->
		{
			// The index equal to the number of multiplicators selects the entry after them, which
			// makes the stop input a marker number; "3" then puts the bound on the marker at 9
			// MHz.
			controller.freqRangeStopMultiplicator.getSelectionModel().select(Main.frequencyMultiplicators.length);
			controller.freqRangeStopInput.setText("3");
		}).get();
		NumberAxis axis = (NumberAxis) controller.dBChart.getXAxis();
		assertEquals(9000000, axis.getUpperBound());

		// The row menu's first item deletes the first marker.
		WaitForAsyncUtils.asyncFx(() -> rowMenu(robot, titles().get(0).getValue().getMarker()).getItems().get(0).fire()).get();
		assertEquals(2, titles().size());
		assertEquals(2, third.getMarkerNumber());
		// The range input is rewritten with the marker's new number.
		assertEquals("2", controller.freqRangeStopInput.getText());

		// Moving the renumbered marker to 7 MHz must move the range bound with it.
		WaitForAsyncUtils.asyncFx(() -> third.updateMarker(7000000)).get();
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals(7000000, axis.getUpperBound());
	}

	/**
	 * A marker goes to the nearest data point; on a trace with other points it points at that trace's nearest point,
	 * and at nothing (NaN) outside the trace's span. Deleting a trace shifts the marked traces after it.
	 * @throws Exception on any error.
	 */
	@Test
	void nearestPointsAndTraceShift() throws Exception {
		// The second trace has points at 1.5, 2.5 and 3.5 MHz with dB 100, 99 and 98.
		addTrace(controller, touchstone(TestFolder.use(), "b.s1p", 3, 1500000, 1000000, 100));
		typed("3.2", "addManualMarker");
		IChartMarker marker = titles().get(0).getValue().getMarker();
		// 3.2 MHz snaps to the first trace's nearest point, 3 MHz.
		assertEquals(3000000, marker.getXAxisPinPoint());
		// 3 MHz is 0.5 MHz from both 2.5 and 3.5 MHz; the assertion expects the 2.5 MHz point, dB
		// 99.
		assertArrayEquals(new Double[] {99.0}, marker.getSeriesRows().get(1).getPointedValue(1));
		// 10.2 MHz snaps to 10 MHz, beyond the second trace's last point at 3.5 MHz, so that trace
		// gives NaN.
		WaitForAsyncUtils.asyncFx(() -> marker.updateMarker(10200000)).get();
		assertEquals(10000000, marker.getXAxisPinPoint());
		assertTrue(marker.getSeriesRows().get(1).getPointedValue(1)[0].isNaN());

		// Deleting trace 0 leaves one series; the second trace moves to index 0 and stays marked.
		call(controller, "fileSelectorDelete", 0);
		assertEquals(1, marker.getSeriesAmount());
		assertTrue(marker.isMarkedSeries(0));
		// Only the second trace's points remain, so 3.6 MHz is nearest 3.5 MHz, dB 98.
		WaitForAsyncUtils.asyncFx(() -> marker.updateMarker(3600000)).get();
		assertArrayEquals(new Double[] {98.0}, marker.getSeriesRows().get(0).getPointedValue(1));
	}
}

/*
 * Tests for the main window's charts, plus static helpers that the marker tests reuse.
 * showMainWindow loads the window with no readings and nothing unsaved. touchstone writes readings
 * whose values follow a formula, so assertions can state exact points. call and callLater run the
 * controller's methods, private ones included, on the FX thread through reflection, and answer
 * drives the alerts those methods raise. Each test works in a new program folder, and the
 * AfterEach calls the window's shutdown routine so its board polling stops between tests.
 */
package guiManager.chartManagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataManager.OutputData;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import main.Controller;
import main.Main;
import main.TestFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The charts of the main window: plotting files, traces, ranges and the cursor marker.
 */
@ExtendWith(ApplicationExtension.class)
public class ChartsTest {
	/**
	 * The main window's controller.
	 */
	private Controller controller;
	/**
	 * The program folder of the test.
	 */
	private File folder;

	/**
	 * Shows the main window in a new program folder.
	 * @param stage the test's stage.
	 * @throws Exception on any error.
	 */
	@Start
	void start(Stage stage) throws Exception {
		// The folder is kept because the tests write their Touchstone files into it.
		folder = TestFolder.use();
		controller = showMainWindow(stage);
	}

	/**
	 * Stops the window's board polling.
	 */
	@AfterEach
	void stop() {
		// The shutdown routine gets a close-request event with no source, as if the window were
		// being closed.
		controller.applicationShutdownRoutine(new WindowEvent(null, WindowEvent.WINDOW_CLOSE_REQUEST));
	}

	/**
	 * Shows the main window with no readings and nothing unsaved.
	 * @param stage the stage.
	 * @return the window's controller.
	 * @throws Exception on any error.
	 */
	public static Controller showMainWindow(Stage stage) throws Exception {
		// Readings are held statically in Main, so ones left by an earlier test are cleared before
		// the window shows them.
		Main.clearBoardReading();
		FXMLLoader loader = new FXMLLoader(Main.class.getResource(Main.mainWindowFXMLPath),
				ResourceBundle.getBundle("lang.en-US", Locale.US));
		// A fixed 1200 by 750 scene gives the layout checks and the pixel-based marker positions a
		// known size.
		stage.setScene(new Scene(loader.load(), 1200, 750));
		Controller controller = loader.getController();
		controller.setStyleSheet(Main.class.getResource(Main.stylesheetsPath + Main.defaultStyleSheet));
		// The method is private, so it is reached through reflection.
		Method unsaved = Controller.class.getDeclaredMethod("updateReadingNotSavedFlag", boolean.class);
		unsaved.setAccessible(true);
		unsaved.invoke(controller, false); // a sweep in another test may have left it set
		stage.show();
		return controller;
	}

	/**
	 * Writes a Touchstone file (".s2p": four parameters): point i at start + i * step Hz, parameter k (file column
	 * order) with dB = offset - 10k - i and phase 2i.
	 * @param folder the folder.
	 * @param name the file name.
	 * @param points the amount of points.
	 * @param start the first frequency.
	 * @param step the frequency step.
	 * @param offset the first dB value.
	 * @return the file.
	 * @throws Exception on any error.
	 */
	public static File touchstone(File folder, String name, int points, long start, long step, double offset) throws Exception {
		// Only the .s2p suffix gives four parameters per point; any other name gets a single
		// parameter.
		boolean twoPort = name.endsWith(".s2p");
		StringBuilder text = new StringBuilder(twoPort ? "!Dual Port Reading\n" : "!Transmission Reading\n");
		// Option line in Touchstone form: frequencies in Hz, S-parameters, dB and angle pairs, and
		// a 50 ohm reference.
		text.append("# Hz S dB R 50\n");
		for (int point = 0; point < points; point++) {
			// point * step is a long product, so it does not overflow int; for example, start
			// 1000000, step 1000000, point 2 gives 3000000.
			text.append(start + point * step);
			for (int parameter = 0; parameter < (twoPort ? 4 : 1); parameter++)
				text.append(' ').append(offset - 10 * parameter - point).append(' ').append(2 * point);
			text.append('\n');
		}
		File file = new File(folder, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * Runs a method of the controller (public or not) on the FX thread and waits for the redraws that follow.
	 * @param controller the controller.
	 * @param name the method's name.
	 * @param arguments its arguments.
	 * @throws Exception on any error.
	 */
	public static void call(Controller controller, String name, Object... arguments) throws Exception {
		// get() blocks until the method has run and rethrows its failure as an ExecutionException;
		// waitForFxEvents then lets the redraws it queued finish.
		callLater(controller, name, arguments).get();
		WaitForAsyncUtils.waitForFxEvents();
	}

	/**
	 * Starts a method of the controller (public or not) on the FX thread without waiting for it, e.g. for one that
	 * shows alerts.
	 * @param controller the controller.
	 * @param name the method's name.
	 * @param arguments its arguments.
	 * @return the method's future.
	 */
	public static Future<Object> callLater(Controller controller, String name, Object... arguments) {
		// Picks the first declared method with that name and number of arguments, without checking
		// argument types; a name with no match throws NoSuchElementException.
		Method method = Arrays.stream(Controller.class.getDeclaredMethods())
				.filter(current -> current.getName().equals(name) && current.getParameterCount() == arguments.length)
				.findFirst().orElseThrow();
		method.setAccessible(true);
		// asyncFx runs the call on the FX thread and hands back at once, so a method that blocks
		// on an alert can be answered while it waits.
		return WaitForAsyncUtils.asyncFx(() -> method.invoke(controller, arguments));
	}

	/**
	 * Waits for an alert, clicks one of its buttons and waits for what follows.
	 * @param robot the test's robot.
	 * @param answer the button to click.
	 * @return the alert's text.
	 * @throws Exception if no alert shows up in time.
	 */
	public static String answer(FxRobot robot, ButtonType answer) throws Exception {
		WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isPresent());
		WaitForAsyncUtils.waitForFxEvents();
		DialogPane alert = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
		// Unlike the deletion helper, this clicks the given button type, so Yes, No or Cancel can
		// be chosen.
		robot.clickOn((Node) alert.lookupButton(answer));
		WaitForAsyncUtils.waitForFxEvents();
		return alert.getContentText();
	}

	/**
	 * Adds a file as an extra trace, as addFile does after its file chooser.
	 * @param controller the controller.
	 * @param file the file.
	 * @throws Exception on any error.
	 */
	public static void addTrace(Controller controller, File file) throws Exception {
		// Reads the file with a supplier that always gives 0, then refreshes the selectors before
		// the chart so the chart draws with the new reading listed.
		Main.addBoardReading(OutputData.readFrom(file, () -> 0), false);
		call(controller, "updateLoadedFileSelectors");
		call(controller, "updateChart");
	}

	/**
	 * Returns the lines drawn in a marker pane.
	 * @param pane the marker pane.
	 * @return the lines.
	 */
	public static Line[] lines(Pane pane) {
		// Every child of the marker pane is cast to Group and only the Line nodes inside the
		// groups are kept; a child that is not a Group throws a ClassCastException.
		return pane.getChildren().stream().flatMap(group -> ((Group) group).getChildren().stream())
				.filter(node -> node instanceof Line).toArray(Line[]::new);
	}

	/**
	 * Returns the data of a series as "frequency:value" pairs.
	 * @param chart the chart.
	 * @param series the series index.
	 * @return the pairs.
	 */
	private static String data(XYChart<Number, Number> chart, int series) {
		// X values print without a decimal and Y values as doubles, for example "[1000000:-1.0,
		// 2000000:-2.0]".
		return chart.getData().get(series).getData().stream().map(point -> point.getXValue() + ":" + point.getYValue()).toList().toString();
	}

	/**
	 * A one-port file is plotted on the single-port tab over its own span, within the screenshot area; a
	 * two-port file on the dual-port tab, S11, S12, S21 and S22 in their charts, after the unsaved one-port data is
	 * saved into its own file, not into the one being opened.
	 * @param robot the test's robot.
	 * @throws Exception on any error.
	 */
	@Test
	void openedFilesArePlotted(FxRobot robot) throws Exception {
		// Three points at 1, 2 and 3 MHz with offset -1, so dB runs -1, -2, -3 and phase 0, 2, 4.
		call(controller, "loadFileReading", touchstone(folder, "a.s1p", 3, 1000000, 1000000, -1));
		assertTrue(controller.singlePortChartTab.isSelected());
		assertEquals("[1000000:-1.0, 2000000:-2.0, 3000000:-3.0]", data(controller.dBChart, 0));
		assertEquals("[1000000:0.0, 2000000:2.0, 3000000:4.0]", data(controller.phaseChart, 0));
		// The series name carries the reading's number before the transmission series name.
		assertEquals("1 : " + Main.transmissionChartSeriesName, controller.dBChart.getData().get(0).getName());
		NumberAxis frequencyAxis = (NumberAxis) controller.phaseChart.getXAxis();
		// The frequency axis spans exactly the file's points, with the first tick at the lower
		// bound.
		assertEquals(1000000, frequencyAxis.getLowerBound());
		assertEquals(3000000, frequencyAxis.getUpperBound());
		assertEquals(1000000, frequencyAxis.getTickMarks().get(0).getValue().doubleValue());
		// The phase chart must lie inside the scroll pane's bounds in scene coordinates.
		Bounds shot = controller.chartScrollPane.localToScene(controller.chartScrollPane.getLayoutBounds());
		assertTrue(shot.contains(controller.phaseChart.localToScene(controller.phaseChart.getLayoutBounds())));

		File twoPort = touchstone(folder, "b.s2p", 2, 1000000, 1000000, 0);
		String twoPortText = Files.readString(twoPort.toPath());
		// Marks the reading unsaved so that opening a file asks about saving.
		call(controller, "updateReadingNotSavedFlag", true);
		// callLater is used because the method waits on three alerts that are answered below.
		Future<Object> opened = callLater(controller, "loadFileReading", twoPort);
		answer(robot, ButtonType.NO); // not saved before opening
		answer(robot, ButtonType.YES); // but before the other sweep mode replaces it
		answer(robot, ButtonType.OK); // saved
		// The method returns 0 within 5 seconds once the alerts are answered.
		assertEquals(0, opened.get(5, TimeUnit.SECONDS));
		// The unsaved data was saved elsewhere, so the file being opened is left exactly as
		// written.
		assertEquals(twoPortText, Files.readString(twoPort.toPath()));
		assertTrue(controller.dualPortChartTab.isSelected());
		XYChart<?, ?>[] charts = {controller.S11dBChart, controller.S12dBChart, controller.S21dBChart, controller.S22dBChart};
		// Touchstone columns are S11 S21 S12 S22, so S12 is the third column (dB offset -20).
		double[] firstdB = {0, -20, -10, -30};
		for (int chart = 0; chart < 4; chart++) {
			assertEquals(firstdB[chart], charts[chart].getData().get(0).getData().get(0).getYValue());
		}
	}

	/**
	 * A recent file opens from the menu; one that fails to read is dropped from the menu, and the output file
	 * stays the one before.
	 * @param robot the test's robot.
	 * @throws Exception on any error.
	 */
	@Test
	void recentFilesOpenOrAreDropped(FxRobot robot) throws Exception {
		// Both files are opened so both appear in the recent menu; kept is opened last and becomes
		// the output file.
		File bad = touchstone(folder, "bad.s1p", 2, 1000, 1000, 0);
		call(controller, "loadFileReading", bad);
		File kept = touchstone(folder, "kept.s1p", 2, 1000, 1000, 5);
		call(controller, "loadFileReading", kept);
		// Overwrites bad with a point whose value cannot be parsed, so opening it again fails.
		Files.writeString(bad.toPath(), "# Hz S dB R 50\n1000 abc 0\n");

		MenuItem badItem = controller.openRecentFileMenu.getItems().stream().filter(item -> item.getText().equals("bad.s1p")).findFirst().orElseThrow();
		// Fired without waiting, because the failure shows an alert that must be answered first.
		Platform.runLater(badItem::fire);
		answer(robot, ButtonType.CANCEL);
		assertFalse(controller.openRecentFileMenu.getItems().stream().anyMatch(item -> item.getText().equals("bad.s1p")));
		// The failed open leaves the output path and its text on kept's file.
		assertEquals(kept.getAbsolutePath(), OutputData.getOutputPath());
		assertEquals(kept.getAbsolutePath(), controller.outputFileText.getText());

		// After a new file, kept is reopened from the menu; offset 5 gives dB 5.0 and 4.0.
		call(controller, "newFileCalled");
		MenuItem keptItem = controller.openRecentFileMenu.getItems().stream().filter(item -> item.getText().equals("kept.s1p")).findFirst().orElseThrow();
		WaitForAsyncUtils.asyncFx(keptItem::fire).get();
		assertEquals("[1000:5.0, 2000:4.0]", data(controller.dBChart, 0));
	}

	/**
	 * An added file becomes a second trace; its check box hides and shows it; deleting the first trace leaves
	 * the second as series 0.
	 * @throws Exception on any error.
	 */
	@Test
	void tracesAreAddedHiddenAndDeleted() throws Exception {
		// Offset 0 for the first trace and 7 for the second, so the remaining series can be told
		// apart after the deletion.
		call(controller, "loadFileReading", touchstone(folder, "a.s1p", 2, 1000, 1000, 0));
		addTrace(controller, touchstone(folder, "b.s1p", 2, 1000, 1000, 7));
		assertEquals(2, controller.dBChart.getData().size());
		assertEquals(2, controller.phaseChart.getData().size());

		// Child 2 of the list is the second trace's row, whose first child is its check box.
		CheckBox second = (CheckBox) ((HBox) controller.loadedFilesList.getChildren().get(2)).getChildren().get(0);
		// The first fire hides only the second series and the second fire shows it again; each
		// fire is waited for on the FX thread.
		WaitForAsyncUtils.asyncFx(second::fire).get();
		assertFalse(controller.dBChart.getData().get(1).getNode().isVisible());
		assertTrue(controller.dBChart.getData().get(0).getNode().isVisible());
		WaitForAsyncUtils.asyncFx(second::fire).get();
		assertTrue(controller.phaseChart.getData().get(1).getNode().isVisible());

		// The first row's second child is its delete button.
		Button deleteFirst = (Button) ((HBox) controller.loadedFilesList.getChildren().get(0)).getChildren().get(1);
		WaitForAsyncUtils.asyncFx(deleteFirst::fire).get();
		assertEquals(1, controller.dBChart.getData().size());
		// The remaining series is the second file, offset 7, now at index 0.
		assertEquals("[1000:7.0, 2000:6.0]", data(controller.dBChart, 0));
	}

	/**
	 * The dB, phase and frequency ranges follow their inputs (emptied inputs give the automatic range back),
	 * and the show buttons hide and show the charts.
	 * @throws Exception on any error.
	 */
	@Test
	void rangesAndShowButtons() throws Exception {
		// Five points from 1 to 5 MHz.
		call(controller, "loadFileReading", touchstone(folder, "a.s1p", 5, 1000000, 1000000, 0));
		NumberAxis dBAxis = (NumberAxis) controller.dBChart.getYAxis();
		NumberAxis frequencyAxis = (NumberAxis) controller.dBChart.getXAxis();
		WaitForAsyncUtils.asyncFx(() ->
		{
			controller.dBStartInput.setText("-30");
			controller.dBStopInput.setText("10");
			// The unit is chosen before the number, so 1500 is read as kHz and gives 1500000 Hz.
			controller.freqRangeStartMultiplicator.setValue("kHz");
			controller.freqRangeStartInput.setText("1500");
		}).get();
		assertFalse(dBAxis.isAutoRanging());
		assertEquals(-30, dBAxis.getLowerBound());
		assertEquals(10, dBAxis.getUpperBound());
		assertEquals(1500000, frequencyAxis.getLowerBound());
		// The upper frequency stays at the data's end, 5 MHz, because only the start was set.
		assertEquals(5000000, frequencyAxis.getUpperBound());

		WaitForAsyncUtils.asyncFx(() ->
		{
			// Emptying only the dB stop is enough to turn auto-ranging back on, even though the
			// start still holds -30.
			controller.dBStopInput.setText("");
			controller.freqRangeStartInput.setText("");
		}).get();
		assertTrue(dBAxis.isAutoRanging());
		// With the start emptied, the lower frequency returns to the first point, 1 MHz.
		assertEquals(1000000, frequencyAxis.getLowerBound());

		// The show button toggles the dB chart; once it is hidden, the phase chart must take its
		// parent's full height to within 1 pixel.
		WaitForAsyncUtils.asyncFx(controller.dBShowButton::fire).get();
		WaitForAsyncUtils.waitForFxEvents();
		assertFalse(controller.dBChart.isVisible());
		assertEquals(controller.phaseChart.getParent().getLayoutBounds().getHeight(), controller.phaseChart.getHeight(), 1);
		WaitForAsyncUtils.asyncFx(controller.dBShowButton::fire).get();
		assertTrue(controller.dBChart.isVisible());
	}

	/**
	 * The cursor-detect button lies over the plot area, and while the check box is ticked a line follows the
	 * mouse over it; leaving the charts removes the line.
	 * @param robot the test's robot.
	 * @throws Exception on any error.
	 */
	@Test
	void cursorMarkerFollowsTheMouse(FxRobot robot) throws Exception {
		call(controller, "loadFileReading", touchstone(folder, "a.s1p", 5, 1000000, 1000000, 0));
		// The detect button must match the phase chart's x axis in screen position and width to
		// within half a pixel.
		Bounds button = controller.markerCursorDetect.localToScreen(controller.markerCursorDetect.getLayoutBounds());
		NumberAxis axis = (NumberAxis) controller.phaseChart.getXAxis();
		Bounds plot = axis.localToScreen(axis.getLayoutBounds());
		assertEquals(plot.getMinX(), button.getMinX(), 0.5);
		assertEquals(plot.getWidth(), button.getWidth(), 0.5);

		// With the check box not yet ticked, hovering draws no line.
		robot.moveTo(controller.markerCursorDetect);
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals(0, lines(controller.markerPane).length);

		WaitForAsyncUtils.asyncFx(() -> controller.showCursorMarkerCheck.setSelected(true)).get();
		// Moving 30 pixels right after ticking makes the marker redraw at the new mouse position.
		robot.moveBy(30, 0);
		WaitForAsyncUtils.waitForFxEvents();
		Line[] cursor = lines(controller.markerPane);
		assertEquals(2, cursor.length);
		// The expected x is the point the robot moved to, shifted 30 pixels and converted to
		// marker pane coordinates; both lines must start there to within 1 pixel.
		double mouseX = controller.markerPane.screenToLocal(robot.point(controller.markerCursorDetect).query().add(30, 0)).getX();
		assertEquals(mouseX, cursor[0].getStartX(), 1);
		assertEquals(mouseX, cursor[1].getStartX(), 1);

		// Moving off the charts onto the file list removes the cursor lines.
		robot.moveTo(controller.loadedFilesList);
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals(0, lines(controller.markerPane).length);
	}
}

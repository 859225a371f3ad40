/*
 * Tests the calibration windows opened from the main window with SimulatedOnePortBoard connected.
 * The simulated board's response follows a word in plugged.txt in the program folder, so plug
 * chooses a standard or the device under test before each measurement. In the first test the
 * Calibration Manager measures and saves a calibration, and then corrected sweeps and a refused
 * span are checked. In the second, calibration files saved directly are loaded through the
 * selector. Static state of Main and Controller carries over between tests, so start resets it and
 * stop clears it and stops the board polling.
 */
package guiManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataManager.CalibrationDataFileManager;
import dataManager.ComplexReading;
import dataManager.GraphData;
import dataManager.ICalibrationData;
import dataManager.TransmissionCalibrationPoint;

import deviceDriver.DriverLoader;
import deviceDriver.DriverLoaderTest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import main.Controller;
import main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The calibration windows, opened from the main window with the one-port stand-in board connected.
 */
@ExtendWith(ApplicationExtension.class)
class CalibrationWindowsTest {
	/**
	 * Language strings of the windows.
	 */
	private final ResourceBundle language = ResourceBundle.getBundle("lang.en-US", Locale.US);
	/**
	 * The main window's controller.
	 */
	private Controller controller;

	/**
	 * Installs the default drivers, loads the one-port stand-in, connects a board and shows the main window.
	 * @param stage the test's stage.
	 * @throws Exception on any error.
	 */
	@Start
	void start(Stage stage) throws Exception {
		File drivers = DriverLoaderTest.installDefaultDrivers();
		DriverLoader.loadDriver(new File(drivers, "SimulatedOnePortBoard.class").getPath());
		DriverLoader.driver().boardConnect("bench-board");
		// Clears any board reading left by an earlier test before the window loads.
		Main.clearBoardReading();
		Controller.setBoardCheckPaused(false); //as at a start, whatever windows of earlier tests left
		FXMLLoader loader = new FXMLLoader(getClass().getResource(Main.mainWindowFXMLPath), language);
		stage.setScene(new Scene(loader.load(), 1200, 750));
		controller = loader.getController();
		controller.setStyleSheet(getClass().getResource(Main.stylesheetsPath + Main.defaultStyleSheet));
		stage.show();
	}

	/**
	 * Leaves no unsaved sweep behind for the next main window, and stops this window's board polling.
	 * @throws Exception if the unsaved flag can't be reached.
	 */
	@AfterEach
	void stop() throws Exception {
		// readingNotSaved is a static field of Controller, hence set(null, ...), and it is cleared
		// so the shutdown routine does not stop to ask about saving.
		Field unsaved = Controller.class.getDeclaredField("readingNotSaved");
		unsaved.setAccessible(true);
		unsaved.set(null, false);
		Main.clearBoardReading();
		// The shutdown routine is called with a close request event built here instead of closing
		// the stage, which stops this window's board polling.
		controller.applicationShutdownRoutine(new WindowEvent(null, WindowEvent.WINDOW_CLOSE_REQUEST));
	}

	/**
	 * Waits for an alert, closes it and gives its text.
	 * @param robot the test's robot.
	 * @return the alert's text.
	 * @throws Exception if no alert shows up in time.
	 */
	private String closeAlert(FxRobot robot) throws Exception {
		// Calibration and sweeps take longer than the board commands, so the wait is ten seconds.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isPresent());
		WaitForAsyncUtils.waitForFxEvents();
		DialogPane alert = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
		robot.clickOn((Node) alert.lookupButton(alert.getButtonTypes().get(0)));
		return alert.getContentText();
	}

	/**
	 * Plugs a standard, or the device under test, into the stand-in board.
	 * @param word open, short, load, through or anything else for the device under test.
	 * @throws Exception if the word can't be written.
	 */
	private void plug(String word) throws Exception {
		// The simulated board decides what it measures from this file.
		Files.writeString(Path.of(Main.getProgramFolderPath(), "plugged.txt"), word);
	}

	/**
	 * Runs a reflection sweep from the main window with something plugged in.
	 * @param robot the test's robot.
	 * @param word what is plugged in.
	 * @return the corrected reading.
	 * @throws Exception if the sweep doesn't end in time.
	 */
	private GraphData[] sweep(FxRobot robot, String word) throws Exception {
		plug(word);
		// The label is emptied first, so it becoming non-empty again marks the end of this sweep,
		// not an earlier one.
		robot.interact(() -> controller.sweepTimeElapsedLabel.setText(""));
		robot.interact(controller::runSweep);
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !controller.sweepTimeElapsedLabel.getText().isEmpty());
		// Index 0 of the main board reading is the one-port reflection parameter.
		return Main.getBoardReading(Main.getMainBoardReadingIndex()).getReading()[0];
	}

	/**
	 * The Calibration Manager measures the four standards with the board, saves and loads the calibration
	 * and the main window shows it; the main window's sweeps are then corrected (a Load reads far below -30 dB, a Short
	 * 0 dB at 180 degrees), and a span beyond the calibration is refused with its alert.
	 * @param robot the test's robot.
	 * @throws Exception on any error.
	 */
	@Test
	void calibrationManagerCalibratesTheSweeps(FxRobot robot) throws Exception {
		robot.interact(controller::newCalibrationCalled);
		robot.interact(() -> {
			// 50 to 150 MHz with 51 points; the measured status below expects these as 51,
			// 50000000 and 150000000 Hz.
			robot.lookup("#startFreqInput").queryAs(TextField.class).setText("50");
			robot.lookup("#stopFreqInput").queryAs(TextField.class).setText("150");
			robot.lookup("#pointsInput").queryAs(TextField.class).setText("51");
			robot.lookup("#fileNameInput").queryAs(TextField.class).setText("bench");
		});
		String measured = String.format(language.getString("calibration.status.measured"), 51, 50000000L, 150000000L);
		// Each standard is plugged in before its button is pressed, and the loop waits for that
		// standard's status before the next one, so the four measurements never overlap.
		for (String standard : new String[] {"open", "short", "load", "through"}) {
			plug(standard);
			robot.clickOn("#" + standard + "Button");
			Label status = robot.lookup("#" + standard + "Status").queryAs(Label.class);
			WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> status.getText().equals(measured));
		}
		robot.clickOn("#saveButton");
		String saved = new File(Main.getProgramFolderPath() + Main.calibrationFolderName, "bench").getAbsolutePath();
		// The save alert ends with the calibration's full path in quotes, and the file name bench
		// is saved in the calibrations folder.
		assertTrue(closeAlert(robot).endsWith(saved + "'"));
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals(saved, controller.calibrationPathSinglePortText.getText());

		// Waits until the board has been polled, so the sweeps below start with the board known to
		// be connected.
		WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> controller.boardVoltageText.getText().endsWith(" V"));
		robot.interact(() -> {
			// 60 to 140 MHz lies inside the calibrated 50 to 150 MHz, with 41 points instead of
			// the calibration's 51.
			controller.startFrequencyInput.setText("60");
			controller.stopFrequencyInput.setText("140");
			controller.sampleAmountInput.setText("41");
			controller.sampleModeChoice.setValue(Main.sweepModes[Main.reflectionCalibrationMode]);
		});
		// A corrected Load reads far below -30 dB at every point.
		for (GraphData point : sweep(robot, "load")) assertTrue(point.getdB() < -30);
		for (GraphData point : sweep(robot, "short")) {
			assertEquals(0, point.getdB(), 0.01);
			// The phase may come out as +180 or -180, so its absolute value is compared.
			assertEquals(180, Math.abs(point.getPhase()), 0.1);
		}
		// A start of 10 MHz lies below the calibrated 50 MHz, so the sweep is refused with the
		// no-calibration alert.
		robot.interact(() -> controller.startFrequencyInput.setText("10"));
		Platform.runLater(controller::runSweep);
		assertEquals(language.getString("main.sweepSettings.calibration.noCalLoadedText"), closeAlert(robot));
	}

	/**
	 * The Calibration File Selector lists the calibrations folder; the chosen file loads as a one-port or, by the
	 * fallback, as a two-port calibration, sorted by frequency, and the main window shows its path; cancelling loads
	 * nothing.
	 * @param robot the test's robot.
	 * @throws Exception on any error.
	 */
	@Test
	void selectorLoadsTheChosenCalibration(FxRobot robot) throws Exception {
		String folder = Main.getProgramFolderPath() + Main.calibrationFolderName;
		ICalibrationData[] points = new ICalibrationData[3];
		for (int point = 0; point < 3; point++) {
			// Frequencies 300, 200 and 100 are stored in descending order, so a loaded first point
			// of 100 shows the data was sorted.
			points[point] = new TransmissionCalibrationPoint(new ComplexReading(1, 0, 300 - 100 * point));
		}
		String one = new File(folder, "bench-one").getAbsolutePath(), two = new File(folder, "bench-two").getAbsolutePath();
		// The one-port file is saved with the same points for both of its arrays.
		CalibrationDataFileManager.saveSinglePort(one, points, points);
		CalibrationDataFileManager.saveDualPort(two, points);

		for (String file : new String[] {one, two}) {
			Platform.runLater(controller::loadCalibrationCalled);
			WaitForAsyncUtils.waitForFxEvents();
			// The selector lists files by name; clicking the file and then OK loads it, and the
			// alert ends with its full path in quotes.
			robot.clickOn(new File(file).getName()).clickOn(language.getString("calibrationSelector.ok"));
			assertTrue(closeAlert(robot).endsWith("'" + file + "'"));
		}
		assertEquals(one, controller.calibrationPathSinglePortText.getText());
		assertEquals(two, controller.calibrationPathDualPortText.getText());
		// The data for mode reflectionCalibrationMode + 1 starts at 100, the lowest of the three
		// frequencies.
		assertEquals(100, CalibrationDataFileManager.getCalibrationData(Main.reflectionCalibrationMode + 1)[0].getFrequency());

		Platform.runLater(controller::loadCalibrationCalled);
		WaitForAsyncUtils.waitForFxEvents();
		// Cancel after choosing a file shows no alert, which shows nothing was loaded.
		robot.clickOn("bench-one").clickOn(language.getString("calibrationSelector.cancel"));
		WaitForAsyncUtils.waitForFxEvents();
		assertFalse(robot.lookup(".dialog-pane").tryQuery().isPresent());
	}
}

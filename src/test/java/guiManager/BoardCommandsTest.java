/*
 * Tests the main window's board commands against SimulatedOnePortBoard connected to the address
 * bench-board. start installs the drivers, connects the board and loads the main window from its
 * FXML, keeping the controller for direct calls. The test then checks several steps in turn: the
 * connection and battery polling, the sweep limits, firmware info, reset, and the pause of the
 * polling while the firmware window is open. alertOf runs a command that ends in an alert, closes
 * the alert and returns its text.
 */
package guiManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import deviceDriver.DriverLoader;
import deviceDriver.DriverLoaderTest;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.Controller;
import main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The main window's board commands with the one-port stand-in board connected.
 */
@ExtendWith(ApplicationExtension.class)
class BoardCommandsTest {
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
		// The board must be connected before the window loads so that the first poll already finds
		// it.
		File drivers = DriverLoaderTest.installDefaultDrivers();
		DriverLoader.loadDriver(new File(drivers, "SimulatedOnePortBoard.class").getPath());
		DriverLoader.driver().boardConnect("bench-board");
		FXMLLoader loader = new FXMLLoader(getClass().getResource(Main.mainWindowFXMLPath), language);
		stage.setScene(new Scene(loader.load(), 1200, 750)); //within the headless screen
		controller = loader.getController();
		controller.setStyleSheet(getClass().getResource(Main.stylesheetsPath + Main.defaultStyleSheet));
		stage.show();
	}
	
	/**
	 * Runs a command that ends with an alert, closes the alert and gives its text.
	 * @param robot the test's robot.
	 * @param command the command.
	 * @return the alert's text.
	 * @throws Exception if no alert shows up in time.
	 */
	private String alertOf(FxRobot robot, Runnable command) throws Exception {
		// runLater does not wait for the command to finish, so this thread stays free to find and
		// close the alert the command shows.
		Platform.runLater(command);
		// Waits up to five seconds for any dialog pane, then lets pending FX events run so the
		// alert's buttons exist before the lookup.
		WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isPresent());
		WaitForAsyncUtils.waitForFxEvents();
		DialogPane alert = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
		// The first button type closes the alert whatever its kind, so one helper serves
		// information and confirmation alerts alike.
		robot.clickOn((Node) alert.lookupButton(alert.getButtonTypes().get(0)));
		return alert.getContentText();
	}
	
	/**
	 * The polling shows the connected board and its battery; the sweep limits are filled with the
	 * board's; the firmware version is shown; the board resets; the polling, paused by the firmware window, resumes
	 * when that window closes and then sees the board gone.
	 * @param robot the test's robot.
	 * @throws Exception on any error.
	 */
	@Test
	void boardCommandsReachTheBoard(FxRobot robot) throws Exception {
		// A voltage ending in " V" shows the polling has reached the board at least once.
		WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> controller.boardVoltageText.getText().endsWith(" V"));
		assertEquals(language.getString("main.boardSettings.boardConnection.connected"), controller.boardConnectionToolTip.getText());
		robot.interact(() -> {
			// Both calls run on the FX thread through interact, since they write to the window's
			// text fields.
			controller.startMinFreq();
			controller.stopMaxFreq();
		});
		// The board's limits come out as 1.0 and 500.0 MHz.
		assertEquals("1.0", controller.startFrequencyInput.getText()); //MHz
		assertEquals("500.0", controller.stopFrequencyInput.getText());
		// The firmware alert ends with the driver's version on its own line.
		assertTrue(alertOf(robot, controller::getFirmwareInfoCalled).endsWith("\n" + DriverLoader.driver().getFirmwareVersion()));
		assertEquals(language.getString("main.board.reset.success"), alertOf(robot, controller::resetBoardCalled));
		
		// firmwareUpdate opens a second window, and Window.getWindows growing past one shows it is
		// open.
		Platform.runLater(controller::firmwareUpdate);
		WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> Window.getWindows().size() > 1);
		DriverLoader.driver().boardDisconnect();
		// The wait is long enough that a running poll would have noticed the disconnect; the
		// tooltip still saying connected shows the polling is paused.
		Thread.sleep(2500); //the polling is paused: the board still looks connected
		assertEquals(language.getString("main.boardSettings.boardConnection.connected"), controller.boardConnectionToolTip.getText());
		robot.interact(() -> ((Stage) Window.getWindows().get(1)).close());
		// Closing the firmware window resumes the polling, which then finds the board gone and
		// switches the tooltip to disconnected.
		WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> controller.boardConnectionToolTip.getText()
				.equals(language.getString("main.boardSettings.boardConnection.disconnected")));
	}
}

/*
 * Tests for the board-driving windows (driver deletion, board settings, firmware update and
 * generator). Each test loads one window's FXML into a new Stage through show, then acts on it
 * with the robot or by setting controls inside robot.interact. Results are read from the
 * controller's fields, from the static state of DriverLoader and BoardSettings, and from files in
 * the program folder. connectBoard runs before every test, so a driver is always loaded with a
 * board connected, and cleanUp resets the static state a test may leave behind. closeAlert both
 * reads and dismisses the alerts the windows raise, which also makes each alert a point where the
 * test waits for the window to finish.
 */
package guiManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import deviceDriver.DriverLoader;
import deviceDriver.DriverLoaderTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import main.Controller;
import main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The windows that drive the board through the loaded driver: driver deletion, board settings, firmware update and
 * generator, each through its FXML and controller with a stand-in board connected.
 */
@ExtendWith(ApplicationExtension.class)
class DriverWindowsTest {
	/**
	 * Language strings of the windows.
	 */
	private final ResourceBundle language = ResourceBundle.getBundle("lang.en-US", Locale.US);
	/**
	 * The drivers folder of the temporary program folder.
	 */
	private File drivers;
	
	/**
	 * Installs the default drivers, loads the one-port stand-in and connects a board.
	 * @throws Exception on any error.
	 */
	@BeforeEach
	void connectBoard() throws Exception {
		// installDefaultDrivers gives back the drivers folder, which the deletion test later lists
		// and checks for removed files.
		drivers = DriverLoaderTest.installDefaultDrivers();
		// The driver must be loaded before the next line, because DriverLoader.driver() is the
		// instance that receives boardConnect.
		DriverLoader.loadDriver(new File(drivers, "SimulatedOnePortBoard.class").getPath());
		// Connecting here means every window finds a board; the generator test disconnects it
		// itself to check the missing-board case.
		DriverLoader.driver().boardConnect("bench-board");
	}
	
	/**
	 * Resumes the board polling that the firmware window pauses and forgets the board settings kept in memory, so that
	 * other tests poll and read their own program folder's settings.
	 * @throws Exception if the field can't be reached.
	 */
	@AfterEach
	void cleanUp() throws Exception {
		// The pause flag is static on Controller, so it is cleared after every test, not only
		// after the firmware test that sets it.
		Controller.setBoardCheckPaused(false);
		// userSettings is a static field, since it is set with a null target below; clearing it
		// makes the next getSavedSettings read from disk again instead of returning this test's
		// cached object.
		Field settings = BoardSettings.class.getDeclaredField("userSettings");
		settings.setAccessible(true);
		settings.set(null, null);
	}
	
	/**
	 * Shows a window in a new stage.
	 * @param robot the test's robot.
	 * @param fxmlPath the window's layout.
	 * @return the window's controller.
	 */
	private <T> T show(FxRobot robot, String fxmlPath) {
		// The loader is built here, but load runs inside interact so the nodes are created on the
		// FX thread; interact waits, so getController below already returns the loaded controller.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath), language);
		robot.interact(() -> {
			Stage stage = new Stage();
			try {
				// The Runnable cannot throw checked exceptions, so a load failure is rethrown
				// unchecked and fails the test.
				stage.setScene(new Scene(loader.load()));
			} catch (Exception loadErr) {
				throw new RuntimeException(loadErr);
			}
			stage.show();
		});
		// T is inferred from the caller's assignment, so a mismatched window and variable type
		// fails there with a ClassCastException.
		return loader.getController();
	}
	
	/**
	 * Waits for an alert, closes it and gives its text.
	 * @param robot the test's robot.
	 * @return the alert's text.
	 * @throws Exception if no alert shows up in time.
	 */
	private String closeAlert(FxRobot robot) throws Exception {
		// Waits up to 15 seconds for any node with the dialog-pane style class and throws a
		// TimeoutException otherwise; waitForFxEvents then lets the dialog finish its layout
		// before its buttons are looked up.
		WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isPresent());
		WaitForAsyncUtils.waitForFxEvents();
		DialogPane alert = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
		// Clicks the first button type of the dialog, so this helper suits alerts whose first
		// button dismisses them.
		robot.clickOn((Node) alert.lookupButton(alert.getButtonTypes().get(0)));
		// The pane object keeps its content after the dialog closes, so the text can still be read
		// after the click.
		return alert.getContentText();
	}
	
	/**
	 * Deleting the loaded driver removes its file and image from the drivers folder and the list, and unloads it;
	 * a second Delete finds nothing selected.
	 * @param robot the test's robot.
	 */
	@Test
	void deletingTheLoadedDriverUnloadsIt(FxRobot robot) {
		DriverDeletionController deletion = show(robot, Main.driverDeletionWindowFXMLPath);
		// Fills the list with only the names ending in .class from the drivers folder, so the row
		// the robot clicks next is there.
		robot.interact(() -> deletion.driverList.getItems().setAll(drivers.list((dir, name) -> name.endsWith(".class"))));
		// Selects the loaded driver's row, then deletes it.
		robot.clickOn("SimulatedOnePortBoard.class").clickOn(language.getString("driverDeletion.delete"));
		// A second Delete, now with nothing selected; the checks below show it removed nothing
		// more.
		robot.clickOn(language.getString("driverDeletion.delete"));
		// Both the class file and its image must be gone.
		assertFalse(new File(drivers, "SimulatedOnePortBoard.class").exists() || new File(drivers, "SimulatedOnePortBoard.png").exists());
		// Other drivers in the same folder must be untouched.
		assertTrue(new File(drivers, "SimulatedTwoPortBoard.class").exists());
		assertFalse(deletion.driverList.getItems().contains("SimulatedOnePortBoard.class"));
		assertFalse(DriverLoader.driverPresent());
	}
	
	/**
	 * Inconsistent limits are refused; overriding limits saves them to the settings file and makes them the sweep
	 * limits in use, with the sample rate the window shows, the window shows them again to edit, and unticking the
	 * override brings back the driver's.
	 * @param robot the test's robot.
	 * @throws Exception on any error.
	 */
	@Test
	void boardSettingsAreSavedAndUsed(FxRobot robot) throws Exception {
		BoardSettings settings = show(robot, Main.boardSettingsFXMLPath);
		// Ticking the override enables the limit inputs that are filled next.
		robot.clickOn("#overrideCheck");
		robot.interact(() -> {
			settings.minFreqInput.setText("3000000");
			// A minimum of 3 MHz above a maximum of 2 MHz is the inconsistent case that Done must
			// refuse.
			settings.maxFreqInput.setText("2000000");
		});
		robot.clickOn(language.getString("boardSettings.done"));
		assertTrue(closeAlert(robot).contains(language.getString("boardSettings.frequency.error.exceed")));
		robot.interact(() -> {
			settings.maxFreqInput.setText("9000000");
			settings.sampleRateSlider.setValue(2.7);
		});
		assertEquals("3", settings.sampleRateText.getText());
		robot.clickOn(language.getString("boardSettings.done"));
		// The in-memory settings take the accepted minimum and the rounded rate of 3.
		assertEquals(3000000, BoardSettings.getSavedSettings().getMinFreq());
		assertEquals(3, BoardSettings.getSavedSettings().getSampleRate());
		// The settings file under the program folder holds one serialized SavedSettings object,
		// read back to check the stored maximum.
		try(ObjectInputStream file = new ObjectInputStream(new FileInputStream(Main.getProgramFolderPath() + Main.boardSettingsFilePath))) {
			assertEquals(9000000, ((BoardSettings.SavedSettings) file.readObject()).getMaxFreq());
		}
		// A second window of the same kind must load the saved values back into its inputs.
		BoardSettings reopened = show(robot, Main.boardSettingsFXMLPath);
		assertEquals("9000000", reopened.maxFreqInput.getText());
		// The input is enabled because the saved settings still have the override on.
		assertFalse(reopened.maxFreqInput.isDisabled());
		// Unticking the override and pressing Done must bring back the driver's own maximum
		// frequency.
		robot.clickOn("#overrideCheck").clickOn(language.getString("boardSettings.done"));
		assertEquals(DriverLoader.driver().maxSupportedFrequency(), BoardSettings.getSavedSettings().getMaxFreq());
	}
	
	/**
	 * A valid Intel HEX file is uploaded through verifying, writing and rebooting, and the board runs the new
	 * firmware, out of the bootloader until it is connected again; a file with a wrong checksum is refused.
	 * @param robot the test's robot.
	 * @throws Exception on any error.
	 */
	@Test
	void firmwareUploadOfValidAndInvalidFile(FxRobot robot) throws Exception {
		FirmwareUpdateController firmware = show(robot, Main.firmwareUpdateFXMLPath);
		// The file chooser that normally sets this private field is skipped, so reflection sets
		// it.
		Field file = FirmwareUpdateController.class.getDeclaredField("firmwareFile"); //set by a file chooser
		file.setAccessible(true);
		// The version before any upload, compared at the end.
		String version = DriverLoader.driver().getFirmwareVersion();
		// The valid file goes first; its upload reboots the board out of the bootloader, so each
		// pass reconnects before updating.
		for(String checksum : new String[] {"40", "41"}) {
			File hex = new File(Main.getProgramFolderPath(), "firmware" + checksum + ".hex");
			// The two files differ only in the last byte of the data record, its checksum, and
			// both end with an end-of-file record.
			Files.writeString(hex.toPath(), ":10010000214601360121470136007EFE09D21901" + checksum + "\n:00000001FF\n");
			file.set(firmware, hex);
			robot.clickOn("#bootloaderConnectBtn");
			// The connect button is disabled while connecting; the wait of up to 5 seconds ends
			// once it is enabled again.
			WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !firmware.bootloaderConnectBtn.isDisabled());
			robot.clickOn("#startUpdate");
			String result = closeAlert(robot);
			// The "40" pass must end with exactly the done message and the "41" pass with the
			// validation error, which is only a prefix; the alert text is the failure message.
			assertEquals(checksum.equals("40"), result.equals(language.getString("firmwareUpdate.alert.done")), result);
			assertEquals(checksum.equals("41"), result.startsWith(language.getString("firmwareUpdate.update.fileValidationError")), result);
			if(checksum.equals("40")) { //the board left the bootloader
				robot.clickOn("#startUpdate");
				// After a good upload the board has left the bootloader, so starting again must
				// report that no bootloader is connected.
				assertEquals(language.getString("firmwareUpdate.bootloader.notConnectedErr"), closeAlert(robot));
			}
		}
		// The valid upload must have changed the firmware version the driver reports.
		assertFalse(version.equals(DriverLoader.driver().getFirmwareVersion()));
	}
	
	/**
	 * The generator refuses bad input, starts, stays locked while running, stops, and reports a missing board.
	 * @param robot the test's robot.
	 * @throws Exception on any error.
	 */
	@Test
	void generatorStartsAndStops(FxRobot robot) throws Exception {
		GeneratorController generator = show(robot, Main.generatorWindowFXMLPath);
		// 9 is an amplitude the window must refuse with its input error.
		robot.interact(() -> generator.amplitudeInput.setText("9"));
		robot.clickOn(language.getString("generator.start"));
		assertEquals(language.getString("generator.error.input"), closeAlert(robot));
		// 2.5 is accepted, so the generator starts.
		robot.interact(() -> generator.amplitudeInput.setText("2.5"));
		robot.clickOn(language.getString("generator.start"));
		assertEquals(language.getString("generator.status.running"), generator.statusText.getText());
		// Start while already running must be refused with the board error.
		robot.clickOn(language.getString("generator.start"));
		assertTrue(closeAlert(robot).startsWith(language.getString("generator.error.board")));
		robot.clickOn(language.getString("generator.stop"));
		assertEquals(language.getString("generator.status.stopped"), generator.statusText.getText());
		// With no board connected, Start must report the missing board instead.
		DriverLoader.driver().boardDisconnect();
		robot.clickOn(language.getString("generator.start"));
		assertEquals(language.getString("generator.error.noBoard"), closeAlert(robot));
	}
}

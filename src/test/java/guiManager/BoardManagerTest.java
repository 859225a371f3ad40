/*
 * Tests the Board Manager window through its FXML with the default driver package installed into a
 * temporary program folder. The window's driver choice loads the chosen driver into DriverLoader.
 * Its Add and Connect buttons build a board list and save the connected board to the file Main
 * reads at the next start. After each test the loaded driver's file is deleted, so later tests
 * start with no driver.
 */
package guiManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import deviceDriver.DriverLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import main.Main;
import main.TestFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * The Board Manager window through its FXML and controller, with the stand-in driver package installed.
 */
@ExtendWith(ApplicationExtension.class)
class BoardManagerTest {
	/**
	 * Language strings of the window.
	 */
	private final ResourceBundle language = ResourceBundle.getBundle("lang.en-US", Locale.US);
	/**
	 * The temporary program folder.
	 */
	private File folder;
	
	/**
	 * Installs the default driver package into a temporary program folder and shows the window.
	 * @param stage the test's stage.
	 * @throws Exception if the package or the window can't be loaded.
	 */
	@Start
	void start(Stage stage) throws Exception {
		folder = TestFolder.use();
		// The package is copied under the name drivers.jar from the classpath resource
		// /defaultDrivers.jar, not under Main.defaultDriversName.
		File driverPackage = new File(folder, "drivers.jar");
		try(InputStream source = Main.class.getResourceAsStream("/defaultDrivers.jar")) {
			Files.copy(source, driverPackage.toPath());
		}
		// The drivers folder path is built by joining strings, so it follows Main.driverFolderName
		// exactly as written; the list of invalid entries returned is ignored here.
		DriverLoader.loadDriverPackage(driverPackage.getPath(), folder.getPath() + Main.driverFolderName);
		stage.setScene(new Scene(new FXMLLoader(getClass().getResource(Main.boardManagerFXMLPath), language).load()));
		stage.show();
	}
	
	/**
	 * Deletes the loaded driver's file, which unloads it, so that later tests start without a driver.
	 */
	@AfterEach
	void unloadDriver() {
		// Only a loaded driver has a path, so driverPresent is checked first.
		if(DriverLoader.driverPresent()) new File(DriverLoader.getDriverPath()).delete();
	}
	
	/**
	 * The drivers folder's drivers are offered and the chosen one loads; an empty address is refused; a board added by
	 * hand connects and is saved as the board Main reconnects at the next start.
	 * @param robot the test's robot.
	 * @throws Exception if the saved board can't be read.
	 */
	@Test
	void pickDriverAddBoardAndConnect(FxRobot robot) throws Exception {
		ComboBox<String> drivers = robot.lookup("#driverChoice").queryComboBox();
		// Arrays.asList keeps the listing's array, so sort(null) sorts it in place in natural
		// order, the order the combo box is expected to show.
		List<String> installed = Arrays.asList(new File(folder, Main.driverFolderName).list((dir, name) -> name.endsWith(".class")));
		installed.sort(null);
		assertTrue(installed.size() > 0);
		assertEquals(installed, drivers.getItems());
		// Setting the combo box's value, not clicking it, is enough to load the driver, and the
		// test checks that the loaded file name matches.
		robot.interact(() -> drivers.setValue(installed.get(0)));
		assertEquals(installed.get(0), DriverLoader.getDriverFileName());
		
		robot.clickOn("#nicknameInput").write("Bench");
		robot.clickOn("#addButton");
		// A nickname with no address is refused with the address-empty alert, and the board list
		// stays empty.
		DialogPane refusal = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
		assertEquals(language.getString("boardManager.address.empty"), refusal.getContentText());
		robot.clickOn((Node) refusal.lookupButton(ButtonType.OK));
		ListView<DeviceString> boards = robot.lookup("#boardList").queryListView();
		assertEquals(0, boards.getItems().size());
		
		robot.clickOn("#addressInput").write("hand-added-board");
		robot.clickOn("#addButton");
		// Connect acts on the board just added and writes it to the latest board file.
		robot.clickOn("#connectButton");
		// The file holds one serialized DeviceString, the form the next start reads to reconnect.
		try(ObjectInputStream saved = new ObjectInputStream(new FileInputStream(Main.getProgramFolderPath() + Main.latestBoardDescription))) {
			DeviceString board = (DeviceString) saved.readObject();
			assertEquals("Bench", board.getUserStr());
			assertEquals("hand-added-board", board.getSysStr());
		}
	}
}

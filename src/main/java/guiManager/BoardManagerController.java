/*
 * Drives the board manager window: initialize lists the driver class files and the board saved at
 * the last connection, then the button handlers load a driver, add boards by hand or by network
 * scan, and connect or disconnect the selected board. Every board operation goes through
 * DriverLoader.driver(), so each handler reports a missing driver with its own warning. A scan
 * runs in NetworkScanner while a 100 ms Timeline on the FX thread polls its progress and merges
 * the found addresses into the board list. A successful connect serializes the board to the same
 * file initialize reads, which links the two across program starts.
 */
package guiManager;

import deviceDriver.DriverLoader;
import deviceDriver.NetworkScanner;

import exceptions.DriverException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import main.Controller;
import main.Main;

/**
 * This class is attached to the board manager window, where the user picks the driver to use, finds boards by scanning
 * the network or adds them by hand, and connects to or disconnects from one of them. The connected board is saved so that
 * the program reconnects it at the next start.
 */
public class BoardManagerController implements Initializable {
	/**
	 * Language strings of the window, kept from initialize for the messages shown later.
	 */
	private ResourceBundle languageBundle;
	/**
	 * Polls the network scanner while a scan runs, null when no scan was started from this window.
	 */
	private Timeline scanPoll = null;
	
	/** Root of the window, holds the stylesheet. */
	@FXML public VBox root;
	/** Driver files of the drivers folder, choosing one loads it. */
	@FXML public ComboBox<String> driverChoice;
	/** Boards known to the window. */
	@FXML public ListView<DeviceString> boardList;
	/** Nickname and address of a board added by hand. */
	@FXML public TextField nicknameInput, addressInput;
	/** Buttons that are disabled while they can't be used. */
	@FXML public Button scanButton, connectButton;
	/** Progress of the running scan. */
	@FXML public ProgressBar scanProgress;
	/** Outcome of the last operation. */
	@FXML public Label statusLabel;
	
	/**
	 * Fills the driver list with the driver files and the board list with the board connected last.
	 * @param location location of the FXML file.
	 * @param resources language strings of the window.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Kept because the handlers and pollScan run after initialize and need the same strings.
		languageBundle = resources;
		//boards are shown as "nickname (address)"
		boardList.setCellFactory(list -> new ListCell<DeviceString>() {
			@Override
			protected void updateItem(DeviceString board, boolean empty) {
				super.updateItem(board, empty);
				// Empty cells must clear their text, or recycled cells would keep showing a board
				// that was removed.
				setText(empty || board == null ? null : board.getUserStr() + " (" + board.getSysStr() + ")");
			}
		});
		// Bound once, so the button follows the selection by itself; connectBoard still checks for
		// null.
		connectButton.disableProperty().bind(boardList.getSelectionModel().selectedItemProperty().isNull());
		
		//driver files are the top level classes in the drivers folder
		File[] driverFiles = new File(Main.getProgramFolderPath() + Main.driverFolderName)
				.listFiles((folder, name) -> name.endsWith(".class") && !name.contains("$"));
		// listFiles returns null when the folder is missing or unreadable, which leaves the list
		// empty. The "$" filter drops nested and anonymous class files such as "Board$1.class".
		if(driverFiles != null) for(File driverFile : driverFiles) driverChoice.getItems().add(driverFile.getName());
		// A null comparator sorts the names in their natural String order.
		driverChoice.getItems().sort(null);
		driverChoice.setValue(DriverLoader.getDriverFileName()); //the already loaded driver is not loaded again
		
		//the board connected last is offered again
		try(ObjectInputStream boardFile = new ObjectInputStream(new FileInputStream(Main.getProgramFolderPath() + Main.latestBoardDescription))) {
			// Any failure to open or read the file, or a file holding another type, leaves the
			// list empty instead of stopping the window from opening.
			boardList.getItems().add((DeviceString) boardFile.readObject());
		} catch (IOException | ClassNotFoundException | ClassCastException noSavedBoard) {/*nothing to offer*/}
	}
	
	/**
	 * This sets a new Stylesheet to be used to the board manager GUI.<br>
	 * The passed URL file/resource must be accessible.
	 * @param input a URL, if referring to a file it must exist and be accessible, currently an absolute path
	 * works the best.
	 * @throws IllegalArgumentException if the passed URL is null.
	 */
	public void setStyleSheet(URL input) {
		if(input == null) throw new IllegalArgumentException("Input is null");
		//applied to the root element so that only this window changes
		root.getStylesheets().clear();
		root.getStylesheets().add(input.toExternalForm());
	}
	
	/**
	 * Called when a driver is chosen in the driver list, loads it unless it is the one already loaded.
	 */
	public void driverSelected() {
		String chosenDriver = driverChoice.getValue();
		// Returns when the list is cleared or when the choice is the driver already loaded, so
		// re-selecting it doesn't reload it.
		if(chosenDriver == null || (DriverLoader.driverPresent() && chosenDriver.equals(DriverLoader.getDriverFileName()))) return;
		try {
			DriverLoader.loadDriver(Main.getProgramFolderPath() + Main.driverFolderName + File.separator + chosenDriver);
			statusLabel.setText(languageBundle.getString("boardManager.driver.loaded") + " " + chosenDriver);
		} catch (IOException loadErr) {
			showError("boardManager.driver.error", loadErr);
			// If no driver is loaded the value becomes whatever getDriverFileName gives; a null
			// value makes the next call return at once.
			driverChoice.setValue(DriverLoader.getDriverFileName()); //back to the driver still loaded
		}
	}
	
	/**
	 * Called when the add button is pressed, adds the board typed in the nickname and address fields to the board list.
	 * The address is required, the nickname defaults to the address.
	 */
	public void addBoard() {
		// Both fields are trimmed, so an address of only spaces counts as empty.
		String address = addressInput.getText().trim(), nickname = nicknameInput.getText().trim();
		if(address.isEmpty()) {
			Controller.showAlert(Alert.AlertType.WARNING, languageBundle.getString("boardManager.address.empty"), ButtonType.OK);
			return;
		}
		// With the nickname left blank the board is shown with its address twice, as "address
		// (address)".
		DeviceString board = new DeviceString(nickname.isEmpty() ? address : nickname, address);
		boardList.getItems().add(board);
		// Selecting the new board enables the connect button through the binding made in
		// initialize.
		boardList.getSelectionModel().select(board);
		nicknameInput.clear();
		addressInput.clear();
	}
	
	/**
	 * Called when the scan button is pressed, scans the network of the default interface for boards listening on the
	 * loaded driver's port, showing the progress and adding every address found to the board list.
	 */
	public void scanNetwork() {
		NetworkInterface scanInterface = NetworkScanner.getDefaultNetworkInterface();
		try {
			// The driver is asked for its port before the interface is checked, so without a
			// driver the missing driver is reported even when no interface exists.
			// Short.toUnsignedInt reads the short as 0 to 65535, e.g. (short) -15536 becomes
			// 50000.
			NetworkScanner.setScanPort(Short.toUnsignedInt(DriverLoader.driver().getDefaultWirelessPort()));
			if(scanInterface == null) {
				Controller.showAlert(Alert.AlertType.WARNING, languageBundle.getString("boardManager.scan.noInterface"), ButtonType.OK);
				return;
			}
			NetworkScanner.startNetworkScan(scanInterface);
		} catch (DriverException noDriver) {
			Controller.showAlert(Alert.AlertType.WARNING, languageBundle.getString("boardManager.driver.none"), ButtonType.OK);
			return;
		} catch (IOException | UnsupportedOperationException scanErr) {
			showError("boardManager.scan.error", scanErr);
			return;
		}
		// The scan button stays disabled until pollScan sees the scan end, so a second scan can't
		// be started over the first.
		scanButton.setDisable(true);
		// The Timeline runs pollScan on the FX thread every 100 ms, so it may change the controls
		// directly.
		scanPoll = new Timeline(new KeyFrame(Duration.millis(100), event -> pollScan()));
		scanPoll.setCycleCount(Timeline.INDEFINITE);
		scanPoll.play();
	}
	
	/**
	 * Shows the progress of the running scan and, once it has finished, lists the boards found. A scan still running
	 * when the window has been closed is cancelled.
	 */
	private void pollScan() {
		// A closed window only requests the cancel; polling goes on until the scanner reports a
		// progress outside 0 to 1.
		if(root.getScene() == null || root.getScene().getWindow() == null || !root.getScene().getWindow().isShowing())
			NetworkScanner.cancelScan();
		double progress = NetworkScanner.getScanProgress();
		// A value from 0 inclusive to 1 exclusive means still running, e.g. 0.35 shows the bar at
		// 35 %.
		if(progress >= 0 && progress < 1) {
			scanProgress.setProgress(progress);
			return;
		}
		// Stopped first so no further polls run once the scan has ended, whatever the outcome.
		scanPoll.stop();
		scanButton.setDisable(false);
		scanProgress.setProgress(0);
		// A negative progress is taken as no result; a progress of 1 or more asks the scanner for
		// its list, which may also be null.
		ArrayList<InetAddress> found = progress < 0 ? null : NetworkScanner.getScanResult();
		if(found == null) return; //cancelled
		for(InetAddress address : found) {
			String addressText = address.getHostAddress();
			// Addresses already listed, by hand or by an earlier scan, aren't added twice; new
			// ones use the address as nickname.
			if(boardList.getItems().stream().noneMatch(board -> addressText.equals(board.getSysStr())))
				boardList.getItems().add(new DeviceString(addressText, addressText));
		}
		// The count is of every address found, including those that were already in the list.
		statusLabel.setText(languageBundle.getString("boardManager.scan.found") + " " + found.size());
	}
	
	/**
	 * Called when the connect button is pressed, connects the loaded driver to the selected board and saves the board
	 * as the one to reconnect at the next start.
	 */
	public void connectBoard() {
		DeviceString board = boardList.getSelectionModel().getSelectedItem();
		if(board == null) return;
		try {
			// The driver receives the address part of the board; the nickname is only for display.
			DriverLoader.driver().boardConnect(board.getSysStr());
		} catch (DriverException noDriver) {
			Controller.showAlert(Alert.AlertType.WARNING, languageBundle.getString("boardManager.driver.none"), ButtonType.OK);
			return;
		} catch (IOException | IllegalArgumentException connectErr) {
			showError("boardManager.connect.error", connectErr);
			return;
		}
		statusLabel.setText(languageBundle.getString("boardManager.connect.done") + " " + board.getUserStr());
		// Saved only after a successful connect and overwritten each time, so initialize always
		// offers the last board connected.
		try(ObjectOutputStream boardFile = new ObjectOutputStream(new FileOutputStream(Main.getProgramFolderPath() + Main.latestBoardDescription))) {
			boardFile.writeObject(board);
		} catch (IOException saveErr) {
			showError("boardManager.connect.saveError", saveErr);
		}
	}
	
	/**
	 * Called when the disconnect button is pressed, disconnects the loaded driver from its board.
	 */
	public void disconnectBoard() {
		try {
			DriverLoader.driver().boardDisconnect();
			statusLabel.setText(languageBundle.getString("boardManager.disconnect.done"));
		} catch (DriverException noDriver) {
			Controller.showAlert(Alert.AlertType.WARNING, languageBundle.getString("boardManager.driver.none"), ButtonType.OK);
		} catch (IOException disconnectErr) {
			showError("boardManager.disconnect.error", disconnectErr);
		}
	}
	
	/**
	 * Shows an error message followed by the detail of the exception that caused it.
	 * @param messageKey language key of the message.
	 * @param cause the exception that caused the error.
	 */
	private void showError(String messageKey, Exception cause) {
		// The alert shows the localized message, a detail label, then the exception's toString
		// with its class and message.
		Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(messageKey) + "\n"
				+ languageBundle.getString("error.detail") + "\n" + cause, ButtonType.CLOSE);
	}
}

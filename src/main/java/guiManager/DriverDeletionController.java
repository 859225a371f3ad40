package guiManager;

import java.net.URL;

import javafx.fxml.FXML;

/**
 * SKELETON.
 */
public class DriverDeletionController {
	@FXML public javafx.scene.control.ListView<String> driverList;
	public void cancelButtonCalled() {}
	public void setStyleSheet(URL input) {}
}

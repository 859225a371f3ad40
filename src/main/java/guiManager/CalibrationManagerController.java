package guiManager;

import java.net.URL;

import javafx.fxml.FXML;

/**
 * SKELETON.
 */
public class CalibrationManagerController {
	public void updateOperationMode() {}
	public void setStyleSheet(URL input) {}
}

package guiManager;

import java.net.URL;

import javafx.fxml.FXML;

/**
 * SKELETON.
 */
public class CalibrationFileSelector {
	public java.io.File getResult() { return null; }
	public void cancelButton() {}
	public void setStyleSheet(URL input) {}
}

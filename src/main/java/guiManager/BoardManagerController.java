package guiManager;

import java.net.URL;

import javafx.fxml.FXML;

/**
 * SKELETON.
 */
public class BoardManagerController {

	public void setStyleSheet(URL input) {}
}

package guiManager;

import java.net.URL;

import javafx.fxml.FXML;

/**
 * SKELETON.
 */
public class GeneratorController {

	public void setStyleSheet(URL input) {}
}

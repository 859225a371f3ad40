/*
 * Lets the user pick a file from the calibrations folder: initialize lists the folder's plain
 * files by name, and a double click or okButton builds the chosen File, stores it and closes the
 * window. The opener reads the choice with getResult after the window closes, getting null when it
 * was cancelled or closed without a selection.
 */
package guiManager;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import main.Main;

/**
 * Controller of the window that lets the user choose a calibration file from the calibrations folder.
 */
public class CalibrationFileSelector implements Initializable {
	/**
	 * The chosen file, null until one is chosen.
	 */
	private File result = null;

	@FXML public VBox root;
	@FXML public ListView<String> fileList;

	/**
	 * Lists the files of the calibrations folder; a double click chooses one.
	 * @param location The location used to resolve relative paths for the root object, or null if the location is not known.
	 * @param bundle The resources used to localize the root object.
	 */
	@Override
	public void initialize(URL location, ResourceBundle bundle) {
		fileList.setPlaceholder(new Label(bundle.getString("calibrationSelector.empty")));
		// The File::isFile filter leaves out subfolders; listFiles gives null when the folder is
		// missing, and the placeholder is shown instead.
		File[] files = new File(Main.getProgramFolderPath() + Main.calibrationFolderName).listFiles(File::isFile);
		if (files != null) {
			// Names are sorted alphabetically so the listing doesn't depend on the file system's
			// order.
			Arrays.stream(files).map(File::getName).sorted().forEach(fileList.getItems()::add);
		}
		fileList.setOnMouseClicked(event -> {
			// A double click on empty space with nothing selected does nothing, since okButton
			// returns without a selection.
			if (event.getClickCount() == 2) okButton();
		});
	}

	/**
	 * Chooses the selected file and closes the window; does nothing when no file is selected.
	 */
	@FXML
	public void okButton() {
		String selected = fileList.getSelectionModel().getSelectedItem();
		if (selected == null) return;
		// Rebuilt from the folder and the listed name, so the result points inside the
		// calibrations folder.
		result = new File(Main.getProgramFolderPath() + Main.calibrationFolderName, selected);
		// Closing is shared with cancel; the result has already been set, so the opener sees it.
		cancelButton();
	}

	/**
	 * Closes the window, leaving the result as it is (null unless a file was chosen).
	 */
	@FXML
	public void cancelButton() {
		((Stage) root.getScene().getWindow()).close();
	}

	/**
	 * Gets the chosen file.
	 * @return the chosen calibration file, or null when none was chosen.
	 */
	public File getResult() {
		return result;
	}

	/**
	 * Sets the used Style Sheet.
	 * @param input URL pointing towards the Style Sheet.
	 */
	public void setStyleSheet(URL input) {
		if(input == null) throw new IllegalArgumentException("Input is null");
		root.getStylesheets().clear();
		root.getStylesheets().add(input.toExternalForm());
	}
}

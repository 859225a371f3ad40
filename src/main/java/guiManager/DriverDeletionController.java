/*
 * Deletes driver class files picked in the list, together with board images sharing their base
 * name, from the drivers folder. The opener fills the list; initialize only allows multiple
 * selection, and deleteSelected removes each deleted name from the list and reports the files
 * whose deletion failed in one alert.
 */
package guiManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import main.Controller;
import main.Main;

/**
 * Controller of the driver deletion window, which deletes driver files (and their board images) from the drivers folder.
 * Deleting the loaded driver's file unloads it.
 */
public class DriverDeletionController implements Initializable {
	/**
	 * Kept from initialize for the alert strings.
	 */
	private ResourceBundle languageBundle;
	
	/** The window's root. */
	@FXML public VBox root;
	/**
	 * The driver file names of the drivers folder, filled by the window's opener.
	 */
	@FXML public ListView<String> driverList;
	
	/**
	 * Lets several drivers be selected at once.
	 * @param location the location of the layout.
	 * @param resources the language bundle.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		languageBundle = resources;
		// Multiple selection lets one press of the button delete several drivers.
		driverList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
	}
	
	/**
	 * Applies a stylesheet to this window's root.
	 * @param input the stylesheet.
	 * @throws IllegalArgumentException if the passed URL is null.
	 */
	public void setStyleSheet(URL input) {
		if(input == null) throw new IllegalArgumentException("Input is null");
		root.getStylesheets().clear();
		root.getStylesheets().add(input.toExternalForm());
	}
	
	/**
	 * Button handler: deletes the selected driver files, with the board images of the same base name, and takes them off
	 * the list; an alert lists the files that couldn't be deleted.
	 */
	public void deleteSelected() {
		File driverFolder = new File(Main.getProgramFolderPath() + Main.driverFolderName);
		List<String> failed = new ArrayList<>();
		// The selection is copied, because removing items from the list changes the live selection
		// list during the loop.
		for(String driverFile : new ArrayList<>(driverList.getSelectionModel().getSelectedItems())) {
			File file = new File(driverFolder, driverFile);
			// A file already missing counts as deleted; when deletion fails, its images are kept
			// and its name stays listed.
			if(file.exists() && !file.delete()) {
				failed.add(driverFile);
				continue;
			}
			// Only the last extension is stripped, e.g. "Board.class" gives "Board"; a name with
			// no dot stays as it is.
			String baseName = driverFile.replaceFirst("\\.([^.]+)$", "");
			// Every known image extension is tried and results are ignored, since a driver needn't
			// have an image.
			for(String extension : Main.imageFileExtensions) new File(driverFolder, baseName + extension).delete();
			driverList.getItems().remove(driverFile);
		}
		// The list moves the selection onto the following items; nothing is deleted that the user didn't pick.
		driverList.getSelectionModel().clearSelection();
		// Nothing is shown when every deletion succeeded.
		if(!failed.isEmpty()) Controller.showAlert(Alert.AlertType.ERROR,
				languageBundle.getString("driverDeletion.error") + "\n" + String.join("\n", failed), ButtonType.OK);
	}
	
	/**
	 * Button handler: closes the window (also called when the window is hidden).
	 */
	public void cancelButtonCalled() {
		((Stage) root.getScene().getWindow()).close();
	}
}

/*
 * Starts and stops the board's signal generator from five text fields. initialize fills the
 * frequency fields from the loaded driver's supported range; startGenerator parses and
 * range-checks all values before asking the driver, and both handlers first check for a connected
 * board through boardMissing. Driver and board failures both reach showError, which picks the
 * message by the exception's type.
 */
package guiManager;

import deviceDriver.DriverLoader;

import exceptions.DriverException;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import main.Controller;

/**
 * Controller of the generator window, which starts and stops the signal generator of the board through the loaded driver.
 */
public class GeneratorController implements Initializable {
	/**
	 * Kept from initialize for the alert and status strings.
	 */
	private ResourceBundle languageBundle;
	
	/** The window's root. */
	@FXML public VBox root;
	/** Frequencies in Hz, amplitude in volts, duty cycle (0 to 1) and phase in degrees. */
	@FXML public TextField minFreqInput, maxFreqInput, amplitudeInput, dutyInput, phaseInput;
	/** Tells whether the generator runs. */
	@FXML public Label statusText;
	
	/**
	 * Fills the frequencies with the loaded driver's range.
	 * @param location the location of the layout.
	 * @param resources the language bundle.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		languageBundle = resources;
		try {
			// Both limits come from the driver, so the fields start at the full range it supports.
			minFreqInput.setText(String.valueOf(DriverLoader.driver().minSupportedFrequency()));
			maxFreqInput.setText(String.valueOf(DriverLoader.driver().maxSupportedFrequency()));
		} catch (DriverException noDriver) {} //left empty, the start button reports the missing driver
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
	 * Button handler: checks the inputs (frequencies in Hz, not negative, minimum not above maximum; amplitude 0 to 5 V;
	 * duty cycle 0 to 1; phase 0 to 360 degrees) and starts the generator, an alert tells any error.
	 */
	public void startGenerator() {
		long minFreq, maxFreq;
		double amplitude, duty, phase;
		try {
			// Frequencies must be whole numbers, so "1.5" or "1e6" fail and show the input error.
			minFreq = Long.parseLong(minFreqInput.getText().trim());
			maxFreq = Long.parseLong(maxFreqInput.getText().trim());
			// A comma is accepted as decimal separator, so "2,5" gives 2.5.
			amplitude = Double.parseDouble(amplitudeInput.getText().trim().replace(',', '.'));
			duty = Double.parseDouble(dutyInput.getText().trim().replace(',', '.'));
			phase = Double.parseDouble(phaseInput.getText().trim().replace(',', '.'));
		} catch (NumberFormatException | NullPointerException notANumber) {
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("generator.error.input"), ButtonType.OK);
			return;
		}
		// The negated ranges also reject NaN, since every comparison with NaN is false: "NaN"
		// parses but fails this check.
		if(minFreq < 0 || maxFreq < minFreq || !(amplitude >= 0 && amplitude <= 5) || !(duty >= 0 && duty <= 1) || !(phase >= 0 && phase <= 360)) {
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("generator.error.input"), ButtonType.OK);
			return;
		}
		try {
			// A missing driver throws a DriverException here, which the catch passes to showError
			// as the no-driver message.
			if(boardMissing()) return;
			DriverLoader.driver().startGenerator(minFreq, maxFreq, amplitude, duty, phase);
			// The status changes only after the driver call returns without an exception.
			statusText.setText(languageBundle.getString("generator.status.running"));
		} catch (IOException boardErr) {
			showError(boardErr);
		}
	}
	
	/**
	 * Button handler: stops the generator, an alert tells any error.
	 */
	public void stopGenerator() {
		try {
			if(boardMissing()) return;
			DriverLoader.driver().stopGenerator();
			statusText.setText(languageBundle.getString("generator.status.stopped"));
		} catch (IOException boardErr) {
			showError(boardErr);
		}
	}
	
	/**
	 * Tells with an alert when no board is connected.
	 * @return true if no board is connected.
	 * @throws DriverException if no driver is loaded.
	 */
	private boolean boardMissing() throws DriverException {
		// A null port description is taken as no board connected.
		if(DriverLoader.driver().getBoardPortDescription() != null) return false;
		Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("generator.error.noBoard"), ButtonType.OK);
		return true;
	}
	
	/**
	 * Shows a driver or board error.
	 * @param error the error.
	 */
	private void showError(IOException error) {
		// Driver errors get their own message without detail; other board errors add the
		// exception's message after the detail label.
		String message = error instanceof DriverException ? languageBundle.getString("generator.error.noDriver")
				: languageBundle.getString("generator.error.board") + "\n" + languageBundle.getString("error.detail") + "\n" + error.getMessage();
		Controller.showAlert(Alert.AlertType.ERROR, message, ButtonType.OK);
	}
}

/*
 * Drives the calibration window: updateOperationMode reads the board's port count and resets the
 * measured standards, each measure button sweeps one standard on background threads and stores its
 * raw readings, and saveCalibration builds calibration points from the four sweeps and writes them
 * with CalibrationDataFileManager. The measured array, indexed by the OPEN to THROUGH constants,
 * is the state these steps share; it is only written on the FX thread, through Platform.runLater.
 * Saving requires all four standards swept over the same frequencies, then fires a close request
 * on the window.
 */
package guiManager;

import dataManager.CalibrationDataFileManager;
import dataManager.ComplexReading;
import dataManager.DualPortCalibrationPoint;
import dataManager.ICalibrationData;
import dataManager.ReflectionCalibrationPoint;
import dataManager.TransmissionCalibrationPoint;

import deviceDriver.DriverLoader;
import deviceDriver.IDeviceDriver;

import exceptions.AsyncExceptionHandler;
import exceptions.DriverException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

import main.Controller;
import main.Main;

/**
 * Controller of the Calibration Manager window: it measures the Open, Short, Load and Through standards with the board
 * over a frequency span, then computes the calibration, saves it into the calibrations folder and loads it.
 */
public class CalibrationManagerController implements Initializable {
	/**
	 * Indexes of the standards.
	 */
	private static final int OPEN = 0, SHORT = 1, LOAD = 2, THROUGH = 3;
	/**
	 * Language keys of the standards' names, by index.
	 */
	private static final String[] standardKeys = {"calibration.standard.open", "calibration.standard.short",
			"calibration.standard.load", "calibration.standard.through"};

	/**
	 * Language strings of the window.
	 */
	private ResourceBundle languageBundle;
	/**
	 * Ports of the board the standards are measured for: 1 or 2, anything else when no board can be calibrated.
	 */
	private int ports = 0;
	/**
	 * The raw sweeps of the standards, [standard][parameter][sample], null where not measured.
	 */
	private final ComplexReading[][][] measured = new ComplexReading[4][][];

	@FXML public VBox root;
	@FXML public Label modeLabel;
	@FXML public TextField startFreqInput;
	@FXML public TextField stopFreqInput;
	@FXML public ChoiceBox<String> unitChoice;
	@FXML public TextField pointsInput;
	@FXML public Button openButton, shortButton, loadButton, throughButton, saveButton;
	@FXML public Label openStatus, shortStatus, loadStatus, throughStatus;
	@FXML public ProgressBar sweepProgress;
	@FXML public TextField fileNameInput;

	/**
	 * Keeps the language and fills the frequency unit choice.
	 * @param location The location used to resolve relative paths for the root object, or null if the location is not known.
	 * @param bundle The resources used to localize the root object.
	 */
	@Override
	public void initialize(URL location, ResourceBundle bundle) {
		// Kept for the status texts and alerts written later, including those from the sweep
		// threads.
		languageBundle = bundle;
		unitChoice.getItems().addAll(Main.frequencyMultiplicators);
		// Index 2 selects a multiplier of 1000^2 in measure, which is why the default span is
		// written in MHz.
		unitChoice.setValue(Main.frequencyMultiplicators[2]);
	}

	/**
	 * Reads the port count of the loaded driver's board and shows the standards to measure for it: Open, Short and
	 * Load in reflection and Through in transmission for one-port boards, all four on both ports for two-port boards.
	 * The standards measured so far are forgotten, and empty span inputs get the board's limits.
	 */
	public void updateOperationMode() {
		try {
			ports = DriverLoader.driver().getBoardPorts();
		} catch (DriverException exception) {
			// Without a driver the port count 0 makes the mode label read "none" and blocks
			// measuring.
			ports = 0;
		}
		// Sweeps of the previous board can't be mixed with the new one's, so all are dropped and
		// their labels reset.
		for (int standard = 0; standard < measured.length; standard++) {
			measured[standard] = null;
			statusLabel(standard).setText(languageBundle.getString("calibration.status.notMeasured"));
		}
		modeLabel.setText(languageBundle.getString(ports == 1 ? "calibration.mode.single"
				: ports == 2 ? "calibration.mode.dual" : "calibration.mode.none"));

		// Filled only when both are empty, so a span the user typed survives later mode updates.
		if (startFreqInput.getText().isEmpty() && stopFreqInput.getText().isEmpty()) {
			try {
				// Shown in MHz, the unit selected at start.
				startFreqInput.setText(String.valueOf((double) BoardSettings.getSavedSettings().getMinFreq() / 1000000));
				// Integer division is avoided by the double cast, e.g. 2500000 Hz shows as 2.5.
				// Without a driver the fields stay empty.
				stopFreqInput.setText(String.valueOf((double) BoardSettings.getSavedSettings().getMaxFreq() / 1000000));
			} catch (DriverException ignored) {
			}
		}
	}

	/**
	 * Measures the Open standard.
	 */
	@FXML
	public void measureOpen() {
		measure(OPEN);
	}

	/**
	 * Measures the Short standard.
	 */
	@FXML
	public void measureShort() {
		measure(SHORT);
	}

	/**
	 * Measures the Load standard.
	 */
	@FXML
	public void measureLoad() {
		measure(LOAD);
	}

	/**
	 * Measures the Through standard.
	 */
	@FXML
	public void measureThrough() {
		measure(THROUGH);
	}

	/**
	 * Sweeps the board over the span with a standard plugged in and keeps the raw readings. The sweep runs on its own
	 * thread while another polls its progress, as {@link Main#computeSweep} does, but nothing is corrected.
	 * @param standard the index of the standard.
	 */
	private void measure(int standard) {
		IDeviceDriver driver;
		try {
			driver = DriverLoader.driver();
		} catch (DriverException exception) {
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.driver.noDriverError"), ButtonType.CLOSE);
			return;
		}
		// A null port description is taken as no board connected.
		if (driver.getBoardPortDescription() == null) {
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.driver.noBoardError"), ButtonType.CLOSE);
			return;
		}
		// Another driver may have been loaded since the window opened.
		if (driver.getBoardPorts() != ports) updateOperationMode();
		if (ports != 1 && ports != 2) {
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("calibration.error.ports"), ButtonType.CLOSE);
			return;
		}

		long start, stop;
		int samples;
		try {
			// The multiplier is 1000 to the power of the unit's index, e.g. index 2 gives 1000000,
			// so "1.5" becomes 1500000 Hz.
			long multiplicator = (long) Math.pow(1000, unitChoice.getItems().indexOf(unitChoice.getValue()));
			// A comma is accepted as decimal separator, so "1,5" parses as 1.5.
			start = Math.round(Double.parseDouble(startFreqInput.getText().replace(',', '.')) * multiplicator);
			stop = Math.round(Double.parseDouble(stopFreqInput.getText().replace(',', '.')) * multiplicator);
			samples = Integer.parseInt(pointsInput.getText().trim());
			// Bad ranges reuse the parse error path, e.g. start 10, stop 10 is rejected, as are
			// fewer than two points.
			if (start < 0 || stop <= start || samples < 2) throw new NumberFormatException();
		} catch (NumberFormatException exception) {
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("calibration.error.input"), ButtonType.OK);
			return;
		}

		// Two-port boards sweep every parameter at once, in the mode the main window gives them.
		int mode = ports == 2 ? -1
				: standard == THROUGH ? Main.transmissionCalibrationMode : Main.reflectionCalibrationMode;
		int sampleRate = BoardSettings.getSavedSettings().getSampleRate();
		// Disabling all buttons, save included, keeps a second sweep or a save from starting while
		// this one runs.
		setMeasuring(true);
		statusLabel(standard).setText(languageBundle.getString("calibration.status.measuring"));

		// The outer thread waits for the sweep so the FX thread stays free to redraw the progress
		// bar.
		new Thread(() -> {
			String error = null;
			ComplexReading[][] output = null;
			// The sweep itself runs on a further thread; the outer one only learns its state
			// through getSweepPercentage.
			new Thread(() -> driver.runSweep(mode, start, stop, samples, sampleRate)).start();
			try {
				boolean started = false;
				double percentage;
				// A negative percentage before the sweep starts means it hasn't begun; a negative
				// one after a positive reading is taken as a cancel.
				while ((percentage = driver.getSweepPercentage()) < 100) {
					Throwable asyncException = AsyncExceptionHandler.getException();
					// Errors thrown by driver threads are collected by AsyncExceptionHandler and
					// turned into this sweep's failure.
					if (asyncException != null) throw new IOException(asyncException.toString());
					if (percentage >= 0) started = true;
					else if (started) throw new IOException(languageBundle.getString("calibration.error.cancelled"));
					// Negative values are clamped to 0 and the rest scaled to 0 to 1, e.g. 40
					// becomes 0.4.
					double progress = Math.max(percentage, 0) / 100;
					Platform.runLater(() -> sweepProgress.setProgress(progress));
					// A 10 ms pause keeps the poll from busy-waiting on the driver.
					Thread.sleep(10);
				}
				output = driver.getSweepOutput();
				// Two-port sweeps need four parameter rows, one-port sweeps one; an empty first
				// row also counts as bad output.
				if (output == null || output.length < (ports == 2 ? 4 : 1) || output[0].length == 0) {
					throw new IOException(languageBundle.getString("calibration.error.output"));
				}
			} catch (IOException | InterruptedException exception) {
				// Only the message is kept; a null message would be taken as success by the check
				// below.
				error = exception.getMessage();
			}

			String errorFinal = error;
			ComplexReading[][] outputFinal = output;
			// Controls and the measured array are only touched on the FX thread, which also orders
			// the write after the sweep ends.
			Platform.runLater(() -> {
				setMeasuring(false);
				if (errorFinal != null) {
					statusLabel(standard).setText(languageBundle.getString("calibration.status.notMeasured"));
					Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("calibration.error.sweep")
							+ "\n" + languageBundle.getString("error.detail") + "\n" + errorFinal, ButtonType.CLOSE);
					return;
				}
				measured[standard] = outputFinal;
				// The status reports the number of samples and the first and last frequency of the
				// first parameter.
				statusLabel(standard).setText(String.format(languageBundle.getString("calibration.status.measured"),
						outputFinal[0].length, outputFinal[0][0].getFrequency(),
						outputFinal[0][outputFinal[0].length - 1].getFrequency()));
			});
		}).start();
	}

	/**
	 * Computes the calibration from the measured standards, saves it into the calibrations folder under the typed
	 * name, loads it and closes the window.
	 */
	@FXML
	public void saveCalibration() {
		// Every standard still missing is listed, each on its own line, in a single alert.
		StringBuilder missing = new StringBuilder();
		for (int standard = 0; standard < measured.length; standard++) {
			if (measured[standard] == null) missing.append("\n").append(languageBundle.getString(standardKeys[standard]));
		}
		if (missing.length() > 0) {
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("calibration.error.missing") + missing,
					ButtonType.OK);
			return;
		}
		// Every standard must have been swept over the same frequencies.
		int samples = measured[OPEN][0].length;
		for (ComplexReading[][] sweep : measured) {
			boolean same = sweep[0].length == samples;
			for (int sample = 0; same && sample < samples; sample++) {
				same = sweep[0][sample].getFrequency() == measured[OPEN][0][sample].getFrequency();
			}
			if (!same) {
				Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("calibration.error.span"), ButtonType.OK);
				return;
			}
		}
		String name = fileNameInput.getText() == null ? "" : fileNameInput.getText().trim();
		// A name containing a path separator differs from its own getName, e.g. "sub/cal" gives
		// "cal", so files can't land outside the folder.
		if (name.isEmpty() || !name.equals(new File(name).getName())) {
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("calibration.error.fileName"), ButtonType.OK);
			return;
		}
		File file = new File(Main.getProgramFolderPath() + Main.calibrationFolderName, name);
		if (file.exists()) {
			Optional<ButtonType> answer = Controller.showAlert(Alert.AlertType.CONFIRMATION,
					languageBundle.getString("calibration.save.overwrite"), ButtonType.YES, ButtonType.NO);
			// Closing the dialog without an answer gives an empty Optional, which cancels the save
			// like No.
			if (answer.isEmpty() || answer.get() != ButtonType.YES) return;
		}

		try {
			// The other branch builds two-port points from all four parameters of every standard.
			if (ports == 1) {
				ICalibrationData[] transmission = new ICalibrationData[samples];
				ICalibrationData[] reflection = new ICalibrationData[samples];
				for (int sample = 0; sample < samples; sample++) {
					// One-port transmission points use only the Through sweep; reflection points
					// combine Open, Short and Load at the same sample.
					transmission[sample] = new TransmissionCalibrationPoint(measured[THROUGH][0][sample]);
					reflection[sample] = new ReflectionCalibrationPoint(measured[OPEN][0][sample],
							measured[SHORT][0][sample], measured[LOAD][0][sample]);
				}
				CalibrationDataFileManager.saveSinglePort(file.getAbsolutePath(), transmission, reflection);
			} else {
				ICalibrationData[] points = new ICalibrationData[samples];
				for (int sample = 0; sample < samples; sample++) {
					points[sample] = new DualPortCalibrationPoint(sampleOf(OPEN, sample), sampleOf(SHORT, sample),
							sampleOf(LOAD, sample), sampleOf(THROUGH, sample));
				}
				CalibrationDataFileManager.saveDualPort(file.getAbsolutePath(), points);
			}
		} catch (IOException exception) {
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("calibration.error.save")
					+ "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);
			return;
		}
		Controller.showAlert(Alert.AlertType.INFORMATION, languageBundle.getString("calibration.save.done")
				+ "\n'" + file.getAbsolutePath() + "'", ButtonType.OK);
		// A close request, so that the main window shows the loaded calibration.
		root.getScene().getWindow().fireEvent(new WindowEvent(root.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
	}

	/**
	 * Gets the four parameters of a two-port standard at one sample.
	 * @param standard the index of the standard.
	 * @param sample the index of the sample.
	 * @return S11, S12, S21 and S22 of that sample.
	 */
	private ComplexReading[] sampleOf(int standard, int sample) {
		// The parameters keep the order of the driver's output rows, 0 to 3.
		ComplexReading[] readings = new ComplexReading[4];
		for (int parameter = 0; parameter < 4; parameter++) readings[parameter] = measured[standard][parameter][sample];
		return readings;
	}

	/**
	 * Gets the status label of a standard.
	 * @param standard the index of the standard.
	 * @return its label.
	 */
	private Label statusLabel(int standard) {
		// The array order matches the OPEN, SHORT, LOAD and THROUGH indexes.
		return new Label[] {openStatus, shortStatus, loadStatus, throughStatus}[standard];
	}

	/**
	 * Disables the buttons and shows the progress bar while a standard is measured, and the reverse.
	 * @param measuring true while measuring.
	 */
	private void setMeasuring(boolean measuring) {
		for (Button button : new Button[] {openButton, shortButton, loadButton, throughButton, saveButton}) {
			button.setDisable(measuring);
		}
		// Reset in both directions so a new sweep starts its bar from zero.
		sweepProgress.setProgress(0);
		sweepProgress.setVisible(measuring);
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

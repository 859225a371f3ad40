package guiManager;

import deviceDriver.DriverLoader;

import exceptions.DriverException;
import exceptions.FileException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import main.Controller;
import main.Main;

/**
 * This class is attached to the board configuration window, which is one of the extra windows opened when the user
 * must configure something in the program. it handles relevant information such as the sample rate
 * and the lifebeat duty cycle.
 */
public class BoardSettings implements Initializable {
	/**
	 * Default minimum sample rate, to be used when the communication with the driver can't be established.
	 */
	private static final int defaultMinSampleRate = 0;
	/**
	 * Default maximum sample rate, to be used when contacting with the driver has failed.
	 */
	private static final int defaultMaxSampleRate = 4;
	/**
	 * Kept from initialize for the error and prompt strings used by done().
	 */
	private ResourceBundle languageBundle;
	/**
	 * This instance holds the settings that have been saved, only to be returned when needed to check the current save 
	 * status.
	 */
	private static BoardSettings.SavedSettings userSettings = null;
	
	/**
	 * Saved data holder class, this is used to save the settings required in the board configuration window. This shall
	 * be kept within this class, from which all the other classes require, including the {@link BoardSettings} class.
	 */
	public static class SavedSettings implements Serializable{
		//Serial version, for checking file version compatibility
		private static final long serialVersionUID = 2L;
		//Default lifebeat duty cycle
		public static final int defaultLifeBeatDutyCycle = 1000;
		//parameter that specifies wether the frequencies configured are the ones configured by the user (or from the file) or 
		//are the correct supported values taken from the currently configured driver.
		private final boolean freqOverride;
		/**
		 * Only returned when freqOverride is true; otherwise the getters ask the driver.
		 */
		private final long minFreq, maxFreq; //max and min sweep frequencies
		private final int sampleRate, lifeBeatDutyCycle; //sample rate and lifebeat duty cycle values

		/**
		 * Default constructor, initializes the object with default values,
		 * all values, except the lifebeat, are 0.
		 */
		public SavedSettings() {
			// With freqOverride false these zero frequencies are never returned; the getters query
			// the driver instead.
			freqOverride = false;
			sampleRate = 0;
			lifeBeatDutyCycle = defaultLifeBeatDutyCycle;
			//frequencies are fetched from the driver, so just fill them with default values
			minFreq = 0;
			maxFreq = 0;
		}
		
		/**
		 * Instantiates the object with the values specified and sample rate and lifebeat duty cycle, without checking them.
		 * the values are set how they are specified, without any checks done to check consistency between them.<br>
		 * The frequencies specified are overriden by the values from the specified driver.
		 * @param _sampleRate saved sample rate.
		 * @param _lifeBeatDutyCycle saved lifebeat duty cycle.
		 */
		public SavedSettings(int _sampleRate, int _lifeBeatDutyCycle) {
			freqOverride = false;
			sampleRate = _sampleRate;
			lifeBeatDutyCycle = _lifeBeatDutyCycle;
			//frequencies are fetched from the driver, so just fill them with default values
			minFreq = 0;
			maxFreq = 0;
		}
		
		/**
		 * Instantiates the object with the values specified in the arguments, and sample rate and lifebeat duty cycle,
		 * when creating with this constructor, guarantees are held that the values specified are logical and can 
		 * actually be used (duty cycle, frequencies, etc).
		 * @param localization locale data, for error strings definition.
		 * @param _sampleRate saved sample rate.
		 * @param _lifeBeatDutyCycle saved lifebeat duty cycle.
		 * @param _minFreq saved minimum frequency, must not be negative nor higher than maximum frequency.
		 * @param _maxFreq saved maximum frequency, must not be negative nor lower than minimum frequency.
		 * @throws IllegalArgumentException in case any of the specified parameters are invalid:<br>
		 * minFreq < 0 ||  maxFreq < 0 || maxFreq < minFreq || lifeBeatDutyCycle <= 0, or if the localization bundle
		 * is null or lacks the error keys.
		 */
		public SavedSettings(ResourceBundle localization, int _sampleRate, int _lifeBeatDutyCycle, long _minFreq, long _maxFreq) {
			// Unlike the six-argument constructor, this one accepts equal minimum and maximum
			// frequencies. The sample rate is not validated in either.
			if(localization == null) throw new IllegalArgumentException("Invalid localization bundle passed");
			
			sampleRate = _sampleRate;
			freqOverride = true;
			try {
				if(_minFreq < 0 || _maxFreq < 0)
					throw new IllegalArgumentException(localization.getString("boardSettings.frequency.error.negative"));
				else if(_maxFreq < _minFreq)
					throw new IllegalArgumentException(localization.getString("boardSettings.frequency.error.exceed"));
				else if(_lifeBeatDutyCycle <= 0)
					throw new IllegalArgumentException(localization.getString("boardSettings.lifeDutyCycle.error.negative"));
			} catch (MissingResourceException invalidBundle) {
				// Keys are only looked up when a check fails, so a bundle without them still
				// passes when all values are valid.
				throw new IllegalArgumentException("Bundle passed doesn't contain the requested keys");
			} //rethrow since we've started using it now
			
			// Fields are assigned only after validation; a failed check leaves no object.
			minFreq = _minFreq;
			maxFreq = _maxFreq;
			lifeBeatDutyCycle = _lifeBeatDutyCycle;
		}
		
		/**
		 * Instantiates the object with the values specified in the arguments, and sample rate and lifebeat duty cycle,
		 * if overrideFrequencies is set to false the frequencies will be fetched from the driver.<br>
		 * When <code>freqOverride</code> is <code>true</code> guarantees are held that the values specified are logical 
		 * and can actually be used (duty cycle, frequencies, etc). If it is <code>false</code> the other frequencies are fetched
		 * from the driver (so they can't be validated in the constructor). If it were to return illegal values
		 * (e.g. max < min) then just deal with it.
		 * @param localization locale data, for error strings definition.
		 * @param _sampleRate saved sample rate.
		 * @param _lifeBeatDutyCycle saved lifebeat duty cycle.
		 * @param _freqOverride whether or not to override frequency values, <code>true</code> to override.
		 * @param _minFreq saved minimum frequency, must not be negative and must be lower than maximum frequency.
		 * @param _maxFreq saved maximum frequency, must not be negative and must be higher than minimum frequency.
		 * @throws IllegalArgumentException in case any of the specified parameters are invalid, or if the localization
		 * bundle is null or lacks the error keys.
		 */
		public SavedSettings(ResourceBundle localization, int _sampleRate, int _lifeBeatDutyCycle, boolean _freqOverride, long _minFreq, long _maxFreq) {
			if(localization == null) throw new IllegalArgumentException("Invalid localization bundle passed");
			
			try {
				// With override off, the frequencies are stored unchecked, but the getters never
				// return them.
				if(_freqOverride) {
					if(_minFreq < 0 || _maxFreq < 0)
						throw new IllegalArgumentException(localization.getString("boardSettings.frequency.error.negative"));
					else if(_maxFreq <= _minFreq)
						throw new IllegalArgumentException(localization.getString("boardSettings.frequency.error.exceed"));
				}
				if(_lifeBeatDutyCycle <= 0)
					throw new IllegalArgumentException(localization.getString("boardSettings.lifeDutyCycle.error.negative"));
			} catch (MissingResourceException invalidBundle) {
				throw new IllegalArgumentException("Bundle passed doesn't contain the requested keys");
			} //rethrow since we've started using it now
			
			sampleRate = _sampleRate;
			freqOverride = _freqOverride;
			minFreq = _minFreq;
			maxFreq = _maxFreq;
			lifeBeatDutyCycle = _lifeBeatDutyCycle;
		}
		
		/**
		 * Get the relative sample rate saved in the object.
		 * @return the sample rate in bits per second.
		 */
		public int getSampleRate() {
			return sampleRate;
		}
		
		
		/**
		 * Gets the detected frequency override status,
		 * if it is true, {@link #getMinFreq()} and {@link #getMaxFreq()} are user defined, <code>false</code>
		 * means the frequencies are fetched automatically from the driver. 
		 * @return true if the frequencies are custom defined, <code>false</code> if they are (to be) fetched from the driver. 
		 */
		public boolean getFreqOverride() {
			return freqOverride;
		}

		/**
		 * Gets the min sweep frequency saved to the object, can be user defined or driver provided, these
		 * are equivalent to {@link deviceDriver.IDeviceDriver#minSupportedFrequency()}, see the status of 
		 * {@link #getFreqOverride()} for details.
		 * @return saved minimum frequency in Hertz.
		 * @throws DriverException if the driver is not configured yet.
		 */
		public long getMinFreq() throws DriverException {
			// Queries the driver on every call, so the value follows whichever driver is loaded at
			// the time. DriverException propagates when none is.
			if(freqOverride) return minFreq;
			else return DriverLoader.driver().minSupportedFrequency();
		}
		
		/**
		 * Gets the max sweep frequency saved to the object, can be user defined or driver provided, these
		 * are equivalent to {@link deviceDriver.IDeviceDriver#maxSupportedFrequency()}, see the status of 
		 * {@link #getFreqOverride()} for details.
		 * @return saved maximum frequency in Hertz.
		 * @throws DriverException if the driver is not configured yet and it needs to be supplied.
		 */
		public long getMaxFreq() throws DriverException {
			if(freqOverride) return maxFreq;
			else return DriverLoader.driver().maxSupportedFrequency();
		}
		
		/**
		 * Get the LifeBeat duty cycle.
		 * @return the lifebeat duty cycle.
		 */
		public int getLifeBeatDutyCycle() {
			return lifeBeatDutyCycle;
		}
	}
	
	@FXML public VBox root;
	@FXML public CheckBox overrideCheck;
	@FXML public TextField minFreqInput, maxFreqInput, sampleRateText;
	@FXML public Slider sampleRateSlider;
	@FXML public Spinner<Integer> lifeBeatTime;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		languageBundle = resources;
		
		//set up limits and values to check against
		int minSliderBound, maxSliderBound;
		try {
			// Without a configured driver, the slider falls back to the default range 0 to 4.
			minSliderBound = DriverLoader.driver().getMinSampleRate();
			maxSliderBound = DriverLoader.driver().getMaxSampleRate();
		} catch (DriverException notConfiguredErr) {
			minSliderBound = defaultMinSampleRate;
			maxSliderBound = defaultMaxSampleRate;
		}
		sampleRateSlider.setMin(minSliderBound);
		sampleRateSlider.setMax(maxSliderBound);
		//set up spinner to allow for any integer value, but not negative or zero for obvious reasons
		lifeBeatTime.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE));
		
		//add listeners so that changes in the slider instantly change the value of the showing text
		sampleRateSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
			// The slider holds a double; the text shows it rounded to the nearest integer.
			sampleRateText.setText(String.valueOf(approx(newVal.doubleValue())));
		});
		//when the checkbox is selected enable the other text fields
		overrideCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
			// Driver values are written on every toggle, replacing whatever was typed.
			minFreqInput.setDisable(!newVal);
			maxFreqInput.setDisable(!newVal);
			//also set the current driver's values
			freqInputDriverDefault();
		});
		
		//fill sweep frequencies, default lifebeat cycle and sample rate
		getSavedSettings(); //in case no settings have been loaded up to now.
		// The getSavedSettings call just above guarantees userSettings is not null here.
		lifeBeatTime.getValueFactory().setValue(userSettings.getLifeBeatDutyCycle());
		// The slider listener fires only when the value changes, so the text is also set
		// explicitly at the end of this method, there truncated rather than rounded.
		sampleRateSlider.setValue(userSettings.getSampleRate());
		
		overrideCheck.setSelected(userSettings.getFreqOverride()); //fires the listener if the selection changes
		try {
			minFreqInput.setText(String.valueOf(userSettings.getMinFreq()));
			maxFreqInput.setText(String.valueOf(userSettings.getMaxFreq()));
		} catch (DriverException frequenciesFetchErr) {
			minFreqInput.setText("");
			maxFreqInput.setText("");
		}
		// The saved values stay; they can be edited exactly when the override is ticked.
		minFreqInput.setDisable(!overrideCheck.isSelected());
		maxFreqInput.setDisable(!overrideCheck.isSelected());
		
		//set the sample rate text to the correct initial value
		sampleRateText.setText(String.valueOf((int) sampleRateSlider.getValue()));
	}
	
	/**
	 * Approximate input to nearest value (just rounding).
	 * @param input value to round off
	 * @return rounded off value (ceil/floor)
	 */
	private static int approx(double input) {
		// Rounds half up for non-negative input, e.g. 2.5 gives 3 and 2.49 gives 2. Negative input
		// is truncated toward zero, e.g. -1.7 gives -1.
		double decimalPart = input - ((int) input); //get decimal part of number
		//return ceil or floor depending on the value.
		if(decimalPart < 0.5) return (int) input;
		else return ((int) input) + 1;
	}

	/**
	 * This sets a new Stylesheet to be used to the board settings GUI.<br>
	 * The passed URL file/resource must be accessible.
	 * @param input a URL, if referring to a file it must exist and be accessible, currently an absolute path
	 * works the best.
	 * @throws IllegalArgumentException if the passed URL is null.
	 */
	public void setStyleSheet(URL input){
		if(input == null) throw new IllegalArgumentException("Input is null");
		//pass the stylesheet to the root element instead of the scene, this allows for changing
		//Stylesheets live, while it is opened, without also changing the stylesheet in other windows
		root.getStylesheets().clear();
		// The list was cleared just above, so only this sheet applies to the root.
		root.getStylesheets().add(input.toExternalForm());
	}

	/**
	 * Extracted function, sets the current driver's supported frequencies as the values of the frequency inputs.
	 * This also removes the prompt text so that it doesn't show up when it is disabled.
	 */
	private void freqInputDriverDefault() {
		try {
			minFreqInput.setText(String.valueOf(DriverLoader.driver().minSupportedFrequency()));
			maxFreqInput.setText(String.valueOf(DriverLoader.driver().maxSupportedFrequency()));			
		} catch (DriverException notConfiguredErr) {
			minFreqInput.setText("");
			maxFreqInput.setText("");
		}

		// Clears the invalid-value prompt that done() may have set.
		minFreqInput.setPromptText("");
		maxFreqInput.setPromptText("");
	}
	
	/**
	 * Reads the sample rate typed in the text field and moves the slider to it, the text is cleared if the value
	 * is not a number or is outside the slider's bounds.
	 */
	public void setManualSampleRate() {
		int userInput;
		try {
			userInput = Integer.parseInt(sampleRateText.getText());
		} catch (NumberFormatException notANumberErr) {
			sampleRateText.setText("");
			return;
		}
		
		// An out-of-range value clears the field rather than being clamped; the slider keeps its
		// previous value.
		if(userInput < sampleRateSlider.getMin() || userInput > sampleRateSlider.getMax()) {
			sampleRateText.setText("");
			return;
		}
		sampleRateSlider.setValue(userInput);
	}
	
	/**
	 * Button handler that resets the lifebeat duty cycle spinner to its default value.
	 */
	public void defaultLifeBeatCycle() {
		lifeBeatTime.getValueFactory().setValue(SavedSettings.defaultLifeBeatDutyCycle);
	}
	
	/**
	 * Checks all the inputs that are present in the visual interface, if all of them pass the validations, it then
	 * attempts to save it to file.<br>
	 * If the saving operation is successful the current settings are saved and the window is closed, in any other case
	 * we shall stay on the current window and see the error to deal with it how we want.
	 */
	public void done() {
		// Left at 0 when override is off; the six-argument constructor does not check frequencies
		// then.
		long minFreqValue = 0, maxFreqValue = 0;
		
		//Check correctness of the text we are inputting
		if(overrideCheck.isSelected()) {
			// Both fields are parsed before returning, so both invalid inputs are flagged in one
			// pass.
			boolean invalid = false;
			
			try {
				minFreqValue = Long.parseLong(minFreqInput.getText());
			} catch (NumberFormatException badMinFreq) {
				minFreqInput.setText("");
				minFreqInput.setPromptText(languageBundle.getString("boardSettings.frequency.invalidValue"));
				invalid = true;
			}
			try {
				maxFreqValue = Long.parseLong(maxFreqInput.getText());
			} catch (NumberFormatException badMaxFreq) {
				maxFreqInput.setText("");
				maxFreqInput.setPromptText(languageBundle.getString("boardSettings.frequency.invalidValue"));
				invalid = true;
			}
			
			// Only the number format is checked here; sign and order are checked by the
			// SavedSettings constructor below.
			if(invalid) return;
		}
		
		//if the logical validations are correct, try to save the object and throw the warning in case the saving
		//operation can't be completed successfully
		boolean freqOverride = overrideCheck.isSelected();
		// Rounded like the text beside the slider, e.g. 2.7 is stored as 3.
		int sampleRate = approx(sampleRateSlider.getValue());
		int lifeBeatDutyCycle = lifeBeatTime.getValue();
		
		try {
			// userSettings is replaced before saving, so if the save fails the new settings still
			// apply for this run.
			userSettings = new SavedSettings(languageBundle, sampleRate, lifeBeatDutyCycle, freqOverride, minFreqValue, maxFreqValue);
		} catch (IllegalArgumentException unexpectedSettingsError) {
			//the values failed the settings validations
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("boardSettings.error.saveCreate")
					+ "\n" + languageBundle.getString("error.detail") + "\n" + unexpectedSettingsError.getMessage(),
					ButtonType.OK);
			// Returning keeps the window open so the input can be corrected.
			return;
		}
		try {
			//try to save board data if everything is correct:
			saveBoardSettings(userSettings);
		} catch (FileException nonCompliantFolder) {
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("boardSettings.error.save") + "\n"
				+ languageBundle.getString("error.detail") + "\n" + nonCompliantFolder.getMessage(), ButtonType.OK);
			return;
		}
		closeWindow(); //settings saved, close the window
	}
	
	/**
	 * Button handler for the cancel button, this simply closes the Window without doing anything else.
	 */
	public void cancel() {
		closeWindow();
	}
	
	/**
	 * Use this method to save the object to file, note that it will save it in the board settings file inside the program directory,
	 * this method also encapsulates all the try-catch blocks required in order to get the file saved.
	 * @param input saved configuration object to save.
	 * @throws FileException if something wrong happens while trying to perform the file operations, an exception is thrown.<br>
	 * If creating the file output stream fault, then it is unlikely that closing it throws an IOException, since it never
	 * got initialized in the first place, normally this exception would be thrown only when writing data to the file.
	 * In short, throwing two FileException's is also very unlikely.
	 * @see FileException
	 */
	public static void saveBoardSettings(SavedSettings input) throws FileException {
		ObjectOutputStream fileOut;
		try {
			// Any failure opening the stream, not only an IOException, becomes a FileException.
			fileOut = new ObjectOutputStream(new FileOutputStream(Main.getProgramFolderPath() + Main.boardSettingsFilePath));
		} catch (Exception fileCreationErr) {
			throw new FileException("Error while creating the new file to save the settings in it:\n" + fileCreationErr);
		}
		try {
			fileOut.writeObject(input); //write settings to file
		} catch (IOException writingErr) {
			// The stream is closed on failure. A close error is ignored so that the write error is
			// the one reported.
			try {
				fileOut.close();
			} catch (IOException ignored) {}
			throw new FileException("Error while writing data to file:\n" + writingErr);
		}
		try {
			fileOut.close();
		} catch (IOException closingErr) {
			throw new FileException("Error while closing file:\n" + closingErr);
		}
		//write close success, return successfully.
	}
	
	/**
	 * Use this method to access the saved settings at any time at runtime, without the need to read the file an additional time.<br>
	 * If the settings haven't been loaded/saved yet, the settings file is attempted to be read, if that doesn't work
	 * it creates a new save file with an empty save object, saves it and then returns that.
	 * @return the settings saved currently.
	 * @see #getSavedSettingsFile()
	 */
	public static BoardSettings.SavedSettings getSavedSettings() {
		if(userSettings == null) { //fetch user settings if they haven't been loaded yet.
			try {
				// A file that can't be read is overwritten with defaults. If that write also
				// fails, the defaults still apply in memory.
				userSettings = getSavedSettingsFile();
			} catch (FileException settingsFileErr) {//the settings file can't be read, replace it with a default one.
				userSettings = new SavedSettings();
				try {
					saveBoardSettings(userSettings);
				} catch (FileException defaultSaveErr) {}
			}
		}
		return userSettings;
	}
	
	/**
	 * This method is used to retrieve the saved settings, attempts to read a {@link BoardSettings.SavedSettings} object from the file.<br>
	 * If the file wasn't found, a new default settings instance is returned, without writing it to file.
	 * @return if everything goes Ok, it returns the object read from file.
	 * @throws FileException if reading the file generates any sort of error, an exception is thrown, the following scenarios are used for reading:<br>
	 * - Opening the file generates any error other than the file not being found, an exception will be thrown.<br>
	 * - Reading the file generates an IOException an exception will be thrown, stating an error while reading from the file,
	 * this includes an empty file (an {@link java.io.EOFException EOFException} is raised when reading at the End Of File).<br>
	 * - Closing the file stream generates an IOException an exception will be thrown, stating an error while closing the file stream.<br>
	 * - The file is corrupted (the object can't be read) an exception will be thrown indicating that the file is corrupt.<br>
	 * <br>
	 * See {@link FileException} for more details.
	 * @see FileException
	 */
	private static SavedSettings getSavedSettingsFile() throws FileException {
		ObjectInputStream fileIn;
		FileInputStream fileStream = null;
		try {
			fileStream = new FileInputStream(Main.getProgramFolderPath() + Main.boardSettingsFilePath);
			fileIn = new ObjectInputStream(fileStream);
		} catch (FileNotFoundException fileNotFoundErr) {
			//no settings file yet, use the default settings.
			userSettings = new SavedSettings();
			return userSettings;
		} catch (Exception fileReadingErr) {
			// An empty or corrupt file fails in the stream header, after the file was opened.
			if(fileStream != null) try {
				fileStream.close();
			} catch (IOException ignored) {}
			throw new FileException("Error occurred while trying to read file's contents:\n" + fileReadingErr);
		} //throw any other exception that generates while opening the stream, since it would indicate a bigger problem, better not to hide and put it out

		SavedSettings readData;
		try{
			// A file holding another type raises ClassCastException. One written with a different
			// serialVersionUID fails with InvalidClassException, an IOException. Both end in a
			// FileException.
			readData = (SavedSettings) fileIn.readObject();
		} catch(ClassCastException | IOException | ClassNotFoundException readingErr){
			try {
				fileIn.close();
			} catch (IOException ignored) {} //don't anything if we can't close the input stream
			throw new FileException("Error while reading file's data:\n" + readingErr);
		} //the reading failed, the object in the file is not what we are expecting
		//or the object is from a different class or version.
		
		try{
			fileIn.close();
		} catch (IOException closingError){
			throw new FileException("Error while closing file for reading:\n" + closingError);
		}
		return readData; //we've managed to read and close the file.
	}
	
	/**
	 * Internal method to get the current stage, then creating a new close event request to send to it. <br>
	 * This is added separated to keep in mind to change it in case the current stage Object is used for anything else.
	 */
	private void closeWindow() {
		// Needs the window to be showing; the slider's scene is used to reach it.
		Stage currentStage = (Stage) sampleRateSlider.getScene().getWindow(); //get the current window
		WindowEvent closeRequest = new WindowEvent(currentStage, WindowEvent.WINDOW_CLOSE_REQUEST); //create the event
		// Firing the close request, rather than calling close(), lets any close-request handler on
		// the stage run, and consume it, before the window closes.
		currentStage.fireEvent(closeRequest); //fire a new window closing request
	}
}

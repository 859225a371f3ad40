package main;

import dataManager.BoardReading;
import dataManager.CalibrationDataFileManager;
import dataManager.ComplexReading;
import dataManager.GraphData;
import dataManager.ICalibrationData;
import dataManager.OutputData;

import deviceDriver.DriverLoader;
import deviceDriver.IDeviceDriver;

import exceptions.AsyncExceptionHandler;
import exceptions.DriverException;
import exceptions.FileException;
import exceptions.NoCalibrationDataException;

import guiManager.BoardSettings;
import guiManager.DeviceString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Main is a class that provides the "main" function of the program,
 * run when the software is executed as an application.
 * Along with the main function, this class provides a place where
 * information can be stored, which is shared with multiple modules.
 */
public class Main extends Application {
    /**
     * Index 0 is transmission and index 1 is reflection, matching transmissionCalibrationMode and
     * reflectionCalibrationMode.
     */
    public static final String[] sweepModes = new String[]{
            getDefaultLanguage().getResource().getString("main.sweepSettings.sampleMode.transmission"),
            getDefaultLanguage().getResource().getString("main.sweepSettings.sampleMode.reflection")
    };
    public static final String[] readingTypes = new String[] {"S11", "S21", "S12", "S22"};
    public static final String[] frequencyMultiplicators = new String[] {"Hz", "kHz", "MHz", "GHz"};

    private static final Logger logger = Logger.getLogger(Main.class.getName());

    /**
     * The version of the program.
     */
    public static final String softwareVersion = "1.0.1";

    /**
     * Default window length of the main window, in pixels.
     */
    private static final int defaultWindowLength = 1600;
    /**
     * Default window height of the main window, in pixels.
     */
    private static final int defaultWindowHeight = 850;

    /**
     * Minimum window length of the main window, in pixels, can't be scaled any smaller.
     */
    private static final int minWindowLength = 500;
    /**
     * Minimum window height of the main window, in pixels, can't be scaled any smaller.
     */
    private static final int minWindowHeight = 300;

    /**
     * Minimum window height for the preset auxiliary window boards of the program, in pixels.
     */
    public static final int minAuxWindowHeight = 300;
    /**
     * Minimum window length for the preset auxiliary window boards of the program, in pixels.
     */
    public static final int minAuxWindowLength = 530;

    /**
     * Maximum window height for the preset auxiliary window boards of the program, in pixels.
     */
    public static final int maxAuxWindowHeight = 800;
    /**
     * Maximum window length for the preset auxiliary window boards of the program, in pixels.
     */
    public static final int maxAuxWindowLength = 1000;

    /**
     * The dimension threshold of an array of samples where a considerable amount of resources might be required to calculate specific operations with it.
     */
    public static final int maxSuggestedSamples = 10000;

    /**
     * The manufacturer's website URL.
     */
    public static final String mRSSiteURL = "https://device-maker.example/";

    /**
     * Default title for the main program window.
     */
    public static final String defaultWindowTitle = "mRS Device Manager";

    /**
     * The path to the main program window's .fxml layout file.
     */
    public static final String mainWindowFXMLPath = "/GUI/Main Window.fxml";

    /**
     * The path to the languages resource directory, containing all the language files.
     */
    private static final String languageFolderPath = "lang";

    /**
     * File where to save the default locale language choice.
     */
    private static final String languageSaveFile = File.separator + "defaultLocale.var";

    /**
     * File where to save the default stylesheet.
     */
    private static final String stylesheetSaveFile = File.separator + "defaultStylesheet.var";

    private static final String defaultLocale = "en-US";

    public static final String boardManagerFXMLPath = "/GUI/Board Manager.fxml"; //the path to the Board Manager .fxml layout file.
    public static final String calibrationManagerFXMLPath = "/GUI/Calibration Manager.fxml"; //the path to the Calibration Manager .fxml layout file.
    public static final String driverDeletionWindowFXMLPath = "/GUI/Driver Deletion Window.fxml"; //the path to the Driver Deletion Window .fxml layout file.

    public static final String generatorWindowFXMLPath = "/GUI/Generator Window.fxml";
    public static final String boardSettingsFXMLPath = "/GUI/Board Settings.fxml";
    public static final String firmwareUpdateFXMLPath = "/GUI/Firmware Manager.fxml";
    public static final String calibrationSelectorFXMLPath = "/GUI/Calibration File Selector.fxml"; //the path to the Calibration File Selector .fxml layout file.

    /**
     * The path to the stylesheets folder, which contains all the css files for the software's appearance.
     */
    public static final String stylesheetsPath = "/GUI/themes";
    /**
     * Appended to stylesheetsPath, giving "/GUI/themes/default.css".
     */
    public static final String defaultStyleSheet = "/default.css"; //the path to the CSS style sheet used by the GUI.

    public static final String logoImagePath = "/GUI/logo.png"; //the path to the logo image file.
    public static final String iconImagePath = "/GUI/icon.png"; //the path to the program icon image file.

    protected static String programFolderPath;
    public static final String defaultDriversName = "defaultDrivers.jar";
    public static final String programFolderName = "mRS";

    /**
     * These names start with File.separator so they can be appended directly to a folder path, as
     * in programFolderPath + driverFolderName.
     */
    public static final String driverFolderName = File.separator + "drivers";
    public static final String calibrationFolderName = File.separator + "calibrations";
    public static final String savesFolderName = File.separator + "saves";

    public static final String latestDriverFileName = File.separator + "latestLoadedDriver.var";
    public static final String latestBoardDescription = File.separator + "latestLoadedBoard.var";
    public static final String calibrationSingleFileName = File.separator + "loadedCalibrationSingle.var";
    public static final String calibrationDualFileName = File.separator + "loadedCalibrationDual.var";
    public static final String latestFileListFile = File.separator + "latestFiles.var";
    public static final String boardSettingsFilePath = File.separator + "boardSettings.var";
    public static final String driverSoftwareVersionFile = File.separator + "driverSoftwareVersion.var";

    /**
     * These values are also passed as the mode argument of computeSweep to select calibration
     * data.
     */
    public static final int transmissionCalibrationMode = 0; //the final value representing the transmission mode.
    public static final int reflectionCalibrationMode = 1; //the final value representing the reflection mode.

    public static final String transmissionChartSeriesName = "S21";
    public static final String reflectionChartSeriesName = "S11";

    /**
     * An array containing all the different supported image extensions.
     */
    public static final String[] imageFileExtensions = {
            ".png",
            ".jpeg",
            ".jpg",
            ".bmp"
    };



    protected static BoardReading[] reading = new BoardReading[0]; //an array of readings, operated on by their respective getter and setter, cannot be null.
    protected static int mainReadingIndex = -1; //the index which indicates the main reading, is set to -1 if there's no main reading.

    /**
     * A static getter of the readings array's elements.
     * @param index the array index of the specific element to be returned.
     * @return the BoardReading object at the index passed as argument.
     * @throws IllegalArgumentException in case the index passed is outside the accepted range for the readings array.
     */
    public static BoardReading getBoardReading(int index) throws IllegalArgumentException {
        // Valid indices run from 0 to reading.length - 1. Anything else is rejected rather than
        // left to throw an array exception.
        if (index < reading.length && index >= 0) {
            return reading[index];
        }
        else {
            throw new IllegalArgumentException("Index passed is out of range.");
        }
    }

    /**
     * A static getter of the readings array's main reading index.
     * @return the int value of the current main reading's index in the reading array.
     * If there is no main reading, -1 is returned.
     * Note that there could still be other readings saved in the array.
     */
    public static int getMainBoardReadingIndex() {
        return mainReadingIndex;
    }

    /**
     * A static getter that calculates the minimum frequency among all the readings
     * in the readings array.
     * @return the frequency value in Hz of the lowest frequency among all the readings.
     */
    public static long getReadingsMinFreq() {
        // reading[0] is read without a length check, so at least one reading must be stored before
        // calling this.
        long minFreq = reading[0].getMinFreq();

        for (int search = 1; search < reading.length; search++) {
            if (reading[search].getMinFreq() < minFreq) {
                minFreq = reading[search].getMinFreq();
            }
        }

        return minFreq;
    }

    /**
     * A static getter that calculates the maximum frequency among all the readings
     * in the readings array.
     * @return the frequency value in Hz of the highest frequency among all the readings.
     */
    public static long getReadingsMaxFreq() {
        // Like the minimum search, this requires at least one stored reading.
        long maxFreq = reading[0].getMaxFreq();

        for (int search = 1; search < reading.length; search++) {
            if (reading[search].getMaxFreq() > maxFreq) {
                maxFreq = reading[search].getMaxFreq();
            }
        }

        return maxFreq;
    }

    /**
     * A static setter of the readings array, which adds a new element to the array.
     * @param newReading the new BoardReading to be added to the array.
     * @param isMain the boolean value indicating whether this new reading is to be defined as the new main reading. Overrides the previous main reading.
     * @throws IllegalArgumentException if the parameter passed is null or if the sweep mode of the new reading is not the same as the one userd among the existing ones.
     */
    public static void addBoardReading(BoardReading newReading, boolean isMain) throws IllegalArgumentException {
        if (newReading == null) {
            throw new IllegalArgumentException("Parameter passed is null.");
        }

        else if (reading.length > 0 && newReading.getSweepMode() != reading[0].getSweepMode()) {
            throw new IllegalArgumentException("The sweep mode of the new reading doesn't match with the existing reading's sweep mode.");
        }

        // When a main reading already exists and the new one is main, the new reading overwrites
        // that slot and the array keeps its length. For example, with 3 readings and main at index
        // 1, index 1 is replaced and the length stays 3.
        if (mainReadingIndex >= 0 && isMain) {
            reading[mainReadingIndex] = newReading;
            return;
        }

        // Otherwise the reading is appended at the end. If it is main, the main index moves to the
        // new last slot.
        BoardReading[] readingExpanded = new BoardReading[reading.length + 1];
        System.arraycopy(reading, 0, readingExpanded, 0, reading.length);

        readingExpanded[readingExpanded.length - 1] = newReading;

        if (isMain) {
            mainReadingIndex = readingExpanded.length - 1;
        }

        reading = readingExpanded;
    }

    /**
     * A static setter of the readings array, which removes an element to the array.
     * @param index the index of the element to be removed from the array.
     * @throws IllegalArgumentException if the index passed is out of range for the array's length.
     */
    public static void removeBoardReading(int index) throws IllegalArgumentException {
        if (index < 0 || index >= reading.length) {
            throw new IllegalArgumentException("Index passed is out of range.");
        }

        // Removing the main reading leaves no main reading. Removing an earlier one shifts the
        // main index down, e.g. main at 3, remove 1, main becomes 2.
        if (index == mainReadingIndex) {
            mainReadingIndex = -1;
        }
        else if (index < mainReadingIndex) {
            mainReadingIndex--;
        }

        // The elements after index are shifted left, then the array is cut by one, which drops the
        // now duplicated last slot.
        for (int move = index; move < reading.length - 1; move++) {
            reading[move] = reading[move + 1];
        }

        BoardReading[] readingReduced = new BoardReading[reading.length - 1];
        System.arraycopy(reading, 0, readingReduced, 0, readingReduced.length);

        reading = readingReduced;
    }

    /**
     * A static getter that returns the amount of readings that are presently in the reading array.
     * @return the amount of readings in the reading array.
     */
    public static int getBoardReadingAmount() {
        return reading.length;
    }

    /**
     * Clears all the readings stored in the reading array by setting an empty array in their place.
     */
    public static void clearBoardReading() {
        reading = new BoardReading[0];
        mainReadingIndex = -1;
    }

    /**
     * A static getter for the program folder path.
     * Used to retrieve the data path for the program.
     * @return the String representing the absolute path of the program's folder.
     */
    public static String getProgramFolderPath() {
        return programFolderPath;
    }

    /**
     * The "main" function of the software. All initialization routines are carried out here,
     * as well as the launch of the GUI frame of the program.
     * @param args the arguments passed by the executing VM. No arguments for this program.
     */
    public static void main(String[] args) {
        initLogger();
        logger.info("Logger initialized. Starting application.");

        programFolderPath = Paths.get(System.getProperty("user.home"), programFolderName).toString();
        logger.info("Retrieved program folder path: " + programFolderPath);

        String driverFolderPath = programFolderPath + driverFolderName;
        logger.info("Creating driver folder at: " + driverFolderPath);
        File driverFolder = new File(driverFolderPath);
        // mkdirs also creates the program folder itself. The calibration and saves folders below
        // use mkdir, which needs that parent, so this step must come first.
        if (!driverFolder.mkdirs()) {
            logger.info("Driver folder was not created successfully at [" + driverFolderPath + "] (This may indicate it's present already).");
        }
        else {
            logger.info("Driver folder created.");
        }

        String calibrationFolderPath = programFolderPath + calibrationFolderName;
        logger.info("Creating calibration folder at: " + calibrationFolderPath);
        File calibrationFolder = new File(calibrationFolderPath);
        if (!calibrationFolder.mkdir()) {
            logger.info("Calibration folder was not created successfully at [" + calibrationFolderPath + "] (This may indicate it's present already).");
        }
        else {
            logger.info("Calibration folder created.");
        }

        String savesFolderPath = programFolderPath + savesFolderName;
        logger.info("Creating saves folder at: " + savesFolderPath);
        File savesFolder = new File(savesFolderPath);
        if (!savesFolder.mkdir()) {
            logger.info("Saves folder was not created successfully at [" + savesFolderPath + "] (This may indicate it's present already).");
        }
        else {
            logger.info("Save folder created.");
        }

        File destinationFile = new File(programFolderPath + File.separator + defaultDriversName);
        logger.info("Copying default drivers package to: " + destinationFile.getAbsolutePath());

        // The leading "/" resolves the name from the classpath root. The copy overwrites any
        // earlier copy on every start.
        try (InputStream source = Main.class.getResourceAsStream("/" + defaultDriversName)) {
            if (source == null) {
                throw new Exception("Default driver package file is unavailable in program's resources");
            }

            try (OutputStream destination = new FileOutputStream(destinationFile)) {
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[4096];
                int bytesRead;

                while ((bytesRead = source.read(buffer)) != -1) {
                    destination.write(buffer, 0, bytesRead);
                }
            }
        }
        catch (Exception e) {
            logger.severe(e.getMessage());
        }

        // Stays empty when the version file is missing or unreadable, so the default drivers are
        // reloaded on the next check.
        String driverVersion = "";
        logger.info("Attempting to retrieve the latest loaded driver's software version from file: '" + (driverFolder.getAbsolutePath() + driverSoftwareVersionFile) + "'");
        try (Scanner driverVersionReader = new Scanner(new File(driverFolder.getAbsolutePath() + driverSoftwareVersionFile))) {
            if (driverVersionReader.hasNextLine()) {
                driverVersion = driverVersionReader.nextLine();
            }
        }
        catch (Exception e) {
            logger.warning("Error encountered while attempting to read the file. Loading default drivers anyway.\nException: " + e);
        }

        // Default drivers are unpacked only when the recorded version differs from this build,
        // e.g. on first start or after an upgrade.
        if (!softwareVersion.equals(driverVersion)) {
            logger.info("Latest driver version read: '" + driverVersion + "'; Current software version: '" + softwareVersion + "': Updating internal drivers.");

            try {
                DriverLoader.loadDriverPackage(programFolderPath + File.separator + defaultDriversName, driverFolderPath);
                logger.info("Loaded internal drivers successfully.");

                // The version is recorded only after the package loaded, so a failed load is
                // retried on the next start.
                try (FileOutputStream softwareVersionFile = new FileOutputStream(driverFolder.getAbsolutePath() + driverSoftwareVersionFile)) {
                    softwareVersionFile.write(softwareVersion.getBytes());
                    logger.info("Saved current software version so next time default drivers won't be reloaded.");
                }
                catch (IOException fileWriteException) {
                    logger.warning("Error while saving the current software version to file: " + fileWriteException);
                }
            }
            catch (FileException exception) {
                logger.warning("An error occurred while trying to load the default driver package into the program.\nError : " + exception);
            }
        }
        else {
            logger.info("Read internal driver version is equal to current software version. Not updating internal drivers.");
        }

        logger.info("Loading driver and board information from last save");
        // Each startup step catches its own failure, so one missing file does not stop the others
        // or the GUI launch.
        try {
            loadDriverBoardFromFile();
        }
        catch (IOException exception) {
            logger.warning("Error while loading latest driver and board information: " + exception);
        }
        logger.info("Loading latest calibration files");
        try {
            loadInternalCalibrationFile();
        }
        catch (IOException exception) {
            logger.warning("Error while loading latest calibration files: " + exception);
        }

        logger.info("Reading latest files list");
        try {
            OutputData.readLastFilesFile();
        }
        catch (IOException exception) {
            logger.warning("Error while reading last files loaded: " + exception);
        }


        File boardSettingsFile = new File(getProgramFolderPath() + boardSettingsFilePath);
        logger.info("Loading board settings from: " + boardSettingsFile.getAbsolutePath());
        // A default settings file is written only when none exists. An existing one is never
        // replaced here.
        if (!boardSettingsFile.exists()) {
            logger.info("Board settings file does not exist. Creating new default one.");
            try {
                BoardSettings.saveBoardSettings(new BoardSettings.SavedSettings());
            }
            catch (Exception e) {
                logger.warning("Error while creating new board settings file: " + e);
            }
        }

        logger.info("Executed all startup operations. GUI is starting...");

        // launch returns only after the JavaFX application exits. System.exit then ends the JVM
        // even if other non-daemon threads remain.
        launch(args); //start the GUI.
        System.exit(0); //if all else fails, close the software.
    }

    private static void initLogger() {

        Logger rootLogger = Logger.getLogger("");
        // The root level is set to INFO so that the startup info messages are emitted.
        rootLogger.setLevel(Level.INFO);
    }

    private static void loadDriverBoardFromFile() throws IOException {
        String latestDriverFileName;
        try {
            // The whole file content is used as the driver file name as it stands.
            latestDriverFileName = new String(Files.readAllBytes(Paths.get(getProgramFolderPath() + Main.latestDriverFileName)));
        }
        catch (IOException exception) {
            throw new IOException("Error while reading driver filename: " + exception);
        }

        File driverToLoad = new File(programFolderPath + driverFolderName + File.separator + latestDriverFileName);
        if (!driverToLoad.exists() || driverToLoad.isDirectory()) {
            throw new IOException("Driver file [" + driverToLoad.getAbsolutePath() + "] does not exist or is not a directory.");
        }
        try {
            DriverLoader.loadDriver(driverToLoad.getAbsolutePath());
        }
        catch (IOException exception) {
            throw new IOException("Error while trying to load driver file: " + exception);
        }

        // The board is connected only after the driver has loaded, since DriverLoader.driver() is
        // called on the loaded driver.
        DeviceString latestBoardDesc = getLatestBoardDescription();
        try {
            DriverLoader.driver().boardConnect(latestBoardDesc.getSysStr());
        }
        catch (IOException | IllegalArgumentException exception) {
            throw new IOException("Error while connecting latest connected board: " + exception);
        }
    }

    private static DeviceString getLatestBoardDescription() throws IOException {
        try {
            // The file must hold a serialized DeviceString. A class mismatch is reported as an
            // IOException like any read error.
            try (ObjectInputStream fileRead = new ObjectInputStream(new FileInputStream(getProgramFolderPath() + latestBoardDescription))) {
                return (DeviceString) fileRead.readObject();
            }
            catch (ClassNotFoundException exception) {
                throw new IOException(exception);
            }
        }
        catch (IOException exception) {
            throw new IOException("Error while reading latest connected board information: " + exception);
        }
    }

    private static void loadInternalCalibrationFile() throws IOException {
        // Each .var file holds the path of a calibration file, not the data itself. The
        // single-port file is loaded with false and the dual-port file with true.
        File calibrationFileSingle = new File(programFolderPath + calibrationSingleFileName);
        if (calibrationFileSingle.exists() && !calibrationFileSingle.isDirectory()) {
            try {
                String filePath = new String(Files.readAllBytes(calibrationFileSingle.toPath()));
                CalibrationDataFileManager.getFromFile(filePath, false);
            }
            catch (IOException exception) {
                // A failure on the single-port file throws before the dual-port file is tried.
                // Missing .var files are skipped silently.
                throw new IOException("Error while reading single port calibration file: " + exception);
            }
        }

        File calibrationFileDual = new File(programFolderPath + calibrationDualFileName);
        if (calibrationFileDual.exists() && !calibrationFileDual.isDirectory()) {
            try {
                String filePath = new String(Files.readAllBytes(calibrationFileDual.toPath()));
                CalibrationDataFileManager.getFromFile(filePath, true);
            }
            catch (IOException exception) {
                throw new IOException("Error while reading dual port calibration file: " + exception);
            }
        }
    }

    /**
     * Records containing information about the language that might be used
     * by the program.
     * Contains localization information about the program.
     */
    public static class Language {
        private final ResourceBundle resource; //the ResourceBundle corresponding to the language in the language package.
        private final URL flagImage; //the image used to symbolize this language.
        private final Locale languageLocale; //the locale corresponding to the country of the language.

        protected Language(ResourceBundle _resource, URL _flagImage, Locale _languageLocale) {
            resource = _resource;
            flagImage = _flagImage;
            languageLocale = _languageLocale;
        }

        public ResourceBundle getResource() {
            return resource;
        }
        public URL getFlagImageFile() {
            return flagImage;
        }
        public Locale getLanguageLocale() {
            return languageLocale;
        }
    }

    /**
     * Returns a list of all files in a given directory URL that match a filter.
     * This method supports both file system directories and directories within JAR files.
     *
     * @param folderURL The URL of the folder containing the resources to be listed.
     * @param filter The filter used to select the specific files from the folder.
     * @return An array of files names that match the filter.
     * @throws IOException If an I/O error occurs while reading the folder.
     * @throws URISyntaxException If the URL is not formatted strictly according to RFC2396.
     * @throws UnsupportedOperationException If the protocol of the URL is not supported.
     * @throws IllegalArgumentException If the provided folder URL is null.
     */
    public static String[] listFolder(URL folderURL, Predicate<String> filter) throws IOException, URISyntaxException {
        ArrayList<String> matchedFiles = new ArrayList<>(); //file name output array.

        if (folderURL == null) {
            throw new IllegalArgumentException("Provided folder URL is null");
        }

        //checks if the folder is a file system directory or a .jar archive.
        if (folderURL.getProtocol().equals("file")) {
            File folder = new File(folderURL.toURI());
            File[] files = folder.listFiles(); //list files and folders within the directory.
            // listFiles returns null when the path is not a readable directory, which gives an
            // empty result rather than an error.
            if (files != null) {
                for (File file : files) {
                    // Only regular files are matched. Subdirectories are never passed to the
                    // filter.
                    if (file.isFile() && filter.test(file.getName())) { //iterates through all files and finds the ones which pass the filter.
                        matchedFiles.add(file.getName());
                    }
                }
            }
        }
        else if (folderURL.getProtocol().equals("jar")) {
            // A jar URL path looks like "file:/dir/app.jar!/lang". substring(5) drops "file:" and
            // stops at "!", giving "/dir/app.jar".
            String jarPath = folderURL.getPath().substring(5, folderURL.getPath().indexOf("!")); //extract path to jar.
            // The path is URL-decoded so that escapes such as %20 for a space become real
            // characters before the jar is opened.
            try (JarFile jar = new JarFile(URLDecoder.decode(jarPath, StandardCharsets.UTF_8))) {

                // indexOf("!") + 2 skips both "!" and the following "/", so
                // "file:/dir/app.jar!/lang" gives "lang".
                String folderInJar = folderURL.getPath().substring(folderURL.getPath().indexOf("!") + 2); //extract path within the jar.
                if (!folderInJar.endsWith("/")) { //ensures proper path manipulation.
                    folderInJar += "/";
                }

                Enumeration<JarEntry> entries = jar.entries(); //enumerates all entries in the jar.
                while (entries.hasMoreElements()) { //iterates through entries and finds the ones that pass the filter.
                    JarEntry entry = entries.nextElement();
                    String entryName = entry.getName();

                    if (entryName.startsWith(folderInJar) && !entry.isDirectory()) {
                        String fileName = entryName.substring(folderInJar.length());
                        // Only entries directly inside the folder are matched. Names still
                        // containing "/" belong to subfolders.
                        if (!fileName.contains("/") && filter.test(fileName)) {
                            matchedFiles.add(fileName);
                        }
                    }
                }
            }
        }
        else {
            throw new UnsupportedOperationException("Unsupported URL protocol: " + folderURL.getProtocol());
        }

        return matchedFiles.toArray(new String[0]);
    }

    /**
     * Reads the program's language files to retrieve and return the list of all the available languages.
     * @return the output array containing the languages that can be used by the program.
     * If no language files are found, or nothing can be read from them, the returned array will be empty.
     */
    public static Language[] getAvailableLanguages() {
        String[] propertiesFiles; //all the ResourceBundle .properties files in the language resource directory.

        try {
            propertiesFiles = listFolder(
                    Main.class.getResource("/" + languageFolderPath),
                    name -> name.endsWith(".properties"));
        }
        catch (IOException | URISyntaxException e) {
            propertiesFiles = null; //in any case of file reading error.
        }

        //a temporary ArrayList where all the retrieved languages are saved.
        ArrayList<Language> output = new ArrayList<>();

        if (propertiesFiles == null) {
            return output.toArray(new Language[0]);
        }

        for (String currentFile : propertiesFiles) { //builds a language for each .properties file found.

            // Strips the last extension, so "en-US.properties" becomes "en-US". That name serves
            // as the locale tag, the bundle name and the flag image base name.
            String currentFileName = currentFile.replaceFirst("\\.([^.]+)$", "");
            Locale currentLocale = Locale.forLanguageTag(currentFileName);

            ResourceBundle currentBundle;
            try {
                // Files whose bundle cannot be loaded, whose folder cannot be listed or that have no flag
                // image are left out of the result.
                currentBundle = ResourceBundle.getBundle("lang." + currentFileName, currentLocale);
            }
            catch (MissingResourceException exception) {
                continue; //if the .properties resource does not exist, skip this file and continue.
            }

            String[] imageFiles; //search for the flag image, as .jpg, .jpeg or .png.
            try {
                imageFiles = listFolder(
                        Main.class.getResource("/" + languageFolderPath),
                        name -> name.equals(currentFileName + ".jpg")
                                || name.equals(currentFileName + ".jpeg")
                                || name.equals(currentFileName + ".png"));
            }
            catch (IOException | URISyntaxException e) {
                continue; //if file reading is not successful, skip this file.
            }
            if (imageFiles.length == 0) continue; //a language without a flag image is skipped too.

            Language currentLanguage = new Language(
                    currentBundle,
                    Main.class.getResource("/" + languageFolderPath + "/" + imageFiles[0]), //the first matching flag image is used.
                    currentLocale);
            output.add(currentLanguage);
        }

        return output.toArray(new Language[0]);
    }

    /**
     * Gets the default language resource for the application.
     * Follows this priority when selecting the language:
     * 1. The language last saved when individually picked in the language menu, if any.
     * 2. The language in the system's default locale, if present.
     * 3. The default "EN" language file.
     * @return the default language for the application.
     */
    private static Language getDefaultLanguage() {
        Language[] languages = getAvailableLanguages();

        //check for previously saved language file.
        String savedLocaleStr = null;
        try {
            // A missing or unreadable save file leaves savedLocaleStr null, and selection falls
            // through to the system locale.
            savedLocaleStr = new String(Files.readAllBytes(Paths.get(getProgramFolderPath() + languageSaveFile)));
        }
        catch (IOException ignored) {}

        if (savedLocaleStr != null) { //check if file exists.
            Locale savedLocale = null; //if a locale can be retrieved from the previously saved one.
            try {
                // The saved text is written as language-country by updateLanguageSaveFile, so it
                // reads back as a language tag.
                savedLocale = Locale.forLanguageTag(savedLocaleStr);
            }
            catch (NullPointerException ignored) {}

            if (savedLocale != null) {
                Language output = null; //the first of the result search, presented to the ones retrieved from the system.
                for (Language current : languages) { //check each available language to see if one matches the previous default picked.
                    // Locales must match exactly, including country, for a saved or system locale
                    // to select a language.
                    if (current.getLanguageLocale().equals(savedLocale)) {
                        output = current;
                        break;
                    }
                }
                if (output != null) {
                    return output;
                }
            }
        }

        ResourceBundle outputBundle = null; //holds the result of the search.
        Locale outputLocale = null; //holds the locale associated with the resource bundle.

        for (Language current : languages) { //check each available language to see if something matches the system locale.
            if (current.getLanguageLocale().equals(Locale.getDefault())) {
                outputBundle = current.getResource();
                outputLocale = current.getLanguageLocale();
                break;
            }
        }

        if (outputBundle == null) { //get default en-US language if nothing matches the system locale.
            outputBundle = ResourceBundle.getBundle("lang." + defaultLocale, Locale.US);
            outputLocale = Locale.forLanguageTag(defaultLocale);
        }

        // A Language built here never carries a flag image. Only entries from
        // getAvailableLanguages have one.
        return new Language(outputBundle, null, outputLocale);
    }

    /**
     * Saves the given locale to a predetermined text file for future default language selections.
     * @param lang the locale to be written into the file.
     * @throws FileNotFoundException in case of errors while writing to the file.
     */
    public static void updateLanguageSaveFile(Locale lang) throws FileNotFoundException {
        try (PrintWriter defaultLangOutput = new PrintWriter(getProgramFolderPath() + languageSaveFile)) {
            // Written without a trailing newline because getDefaultLanguage parses the whole file
            // content as the tag.
            defaultLangOutput.print(lang.getLanguage() + "-" + lang.getCountry());
        }
    }

    /**
     * Gets the default stylesheet to be loaded when the application is launched.
     * First, checks for a pre-saved css file that has been saved when picked in the GUI's stylesheet menu.
     * If that file is not present, the "default.css" file is loaded.
     * If that file cannot be retrieved, an exception is thrown.
     * @return the output URL of the default stylesheet that has been found.
     * @throws IOException in case it is not possible to retrieve the default stylesheet.
     */
    private URL getDefaultStylesheet() throws IOException {
        // The bundled default is looked up first, so a missing default.css fails the call even
        // when a saved stylesheet exists.
        URL fallbackOutput = getClass().getResource(stylesheetsPath + defaultStyleSheet);
        if (fallbackOutput == null) {
            throw new IOException("Default stylesheet not found");
        }

        String defaultStylesheets;
        try {
            defaultStylesheets = Files.readString(Paths.get(getProgramFolderPath() + stylesheetSaveFile));
        }
        catch (IOException exception) {
            return fallbackOutput;
        }

        URL output;
        try {
            // The saved stylesheet is used only if its text parses as a URL whose path ends in
            // ".css". Anything else falls back to the default.
            output = new URL(defaultStylesheets);
        }
        catch (MalformedURLException exception) {
            return fallbackOutput;
        }

        if (!output.getPath().endsWith(".css")) {
            return fallbackOutput;
        }

        return output;
    }

    /**
     * Saves the given stylesheet URL to a predetermined text file for future default stylesheet selections.
     * @param save the URL of the stylesheet to be written into the file.
     * @throws FileNotFoundException in case of errors while writing to the file.
     */
    public static void saveStyleSheet(URL save) throws FileNotFoundException {
        try (PrintWriter defaultStylesheetOutput = new PrintWriter(getProgramFolderPath() + stylesheetSaveFile)) {
            defaultStylesheetOutput.print(save.toExternalForm());
        }
    }

    /**
     * This method initiates the startup routine for the software's graphical interface.
     * The main window layout and its stylesheet are loaded, and then the main stage is defined and shown.
     * @throws IOException thrown if one or more of the program's resources cannot be found in its folder.
     */
    @Override
    public void start(Stage windowStage) throws IOException {
        //loads the main GUI frame from the .fxml layout file.
        URL fxmlFile = getClass().getResource(mainWindowFXMLPath);
        if (fxmlFile == null) {
            throw new IOException("Main window .fxml file doesn't exist");
        }

        FXMLLoader windowLoader = new FXMLLoader(fxmlFile);
        // The bundle must be set before load so that localized keys in the FXML resolve. The
        // default locale is then switched to match it.
        windowLoader.setResources(getDefaultLanguage().getResource());
        Locale.setDefault(Main.getDefaultLanguage().getLanguageLocale());

        //the data of the GUI, containing nodes and stylesheets, is loaded from the .fxml file just specified.
        Parent guiData = windowLoader.load();

        //the style sheet is loaded from the file just defined.
        ((Controller)windowLoader.getController()).setStyleSheet(getDefaultStylesheet());

        //generate the new scene.
        Scene window = new Scene(guiData);

        //check for screen size and set window size to appropriate values (saves the defaults if the screen dimension is acceptible)
        Rectangle2D screenVisualBounds = Screen.getPrimary().getVisualBounds();
        // The default size is used only when the screen's visible area fits both dimensions.
        // Otherwise the window fills the visible area.
        if (screenVisualBounds.getWidth() >= defaultWindowLength && screenVisualBounds.getHeight() >= defaultWindowHeight) {
            windowStage.setWidth(defaultWindowLength);
            windowStage.setHeight(defaultWindowHeight);
        }
        else {
            windowStage.setWidth(screenVisualBounds.getWidth());
            windowStage.setHeight(screenVisualBounds.getHeight());
        }

        //sets window parameters.
        windowStage.setTitle(defaultWindowTitle);
        windowStage.setScene(window);
        windowStage.setMinWidth(minWindowLength);
        windowStage.setMinHeight(minWindowHeight);

        // Closing the window is handed to the controller's shutdown routine, which receives the
        // close event.
        windowStage.setOnCloseRequest(event -> ((Controller)windowLoader.getController()).applicationShutdownRoutine(event));

        InputStream iconImageStream = getClass().getResourceAsStream(iconImagePath);
        if (iconImageStream != null) {
            windowStage.getIcons().add(new Image(iconImageStream));
        }

        windowStage.show(); //shows the window with the contents defined before.
    }

    /**
     * This static function activates the board to perform a sweep, as well as
     * channeling the respective calibration values from its corresponding database
     * and correcting the reading.
     * @param mode the integer representing the mode the sweep is to be performed into. Modes are found as constant values in the Main class.
     * @param start the lowest frequency value for the sweep span.
     * @param stop the highest frequency value for the sweep span.
     * @param samples the amount of total samples to be collected during this sweep.
     * @param task a Runnable used to show the loading bar while the sweep is underway.
     * @return the integer value containing the time in milliseconds the sweep procedure on the board has taken,
     * or -1 if the sweep was interrupted before completion.
     * @throws DriverException in case of board/driver pairing errors.
     * @throws IOException in case of board connection errors.
     * @throws ArithmeticException in case of calibration errors, for example, null output from nullable objects (such as resource accesses).
     * @throws IllegalArgumentException in case of calibration errors for example, null calibration center frequency.
     * @throws NoCalibrationDataException in case the calibration loaded into the system does not cover the sweep's frequency span.
     */
    public static int computeSweep(int mode, long start, long stop, int samples, Runnable task) throws DriverException, IOException, NoCalibrationDataException, ArithmeticException, IllegalArgumentException {
        IDeviceDriver driver;
        try {
            driver = DriverLoader.driver();
        }
        catch (DriverException exception) {
            throw new DriverException("No driver loaded");
        }

        //check if sweep frequency span is correct, and if its bounds are within the loaded calibration.
        if (start >= stop) {
            throw new IllegalArgumentException("Start value exceeds stop value.");
        }
        // Only 1-port and 2-port drivers are accepted. Any other port count is rejected before the
        // sweep starts.
        if (driver.getBoardPorts() == 1) {
            if (!CalibrationDataFileManager.isCalibrationLoadedSinglePort()) {
                throw new NoCalibrationDataException("No calibration data loaded for single port boards.");
            }
            else if (start < CalibrationDataFileManager.getCalibrationData(mode)[0].getFrequency()
                    || stop > CalibrationDataFileManager.getCalibrationData(mode)[CalibrationDataFileManager.getCalibrationData(mode).length - 1].getFrequency()) {
                throw new NoCalibrationDataException("The calibration data loaded doesn't cover the frequency span provided for the sweep.");
            }
        }
        else if (driver.getBoardPorts() == 2) {
            if (!CalibrationDataFileManager.isCalibrationLoadedDualPort()) {
                throw new NoCalibrationDataException("No calibration data loaded for dual port boards.");
            }
            else if (start < CalibrationDataFileManager.getCalibrationData(Main.reflectionCalibrationMode+1)[0].getFrequency()
                    || stop > CalibrationDataFileManager.getCalibrationData(Main.reflectionCalibrationMode+1)[CalibrationDataFileManager.getCalibrationData(Main.reflectionCalibrationMode+1).length - 1].getFrequency()) {
                throw new NoCalibrationDataException("The calibration data loaded doesn't cover the frequency span provided for the sweep.");
            }
        }
        else {
            throw new DriverException("Driver port amount is unsupported.");
        }

        int sampleRate = BoardSettings.getSavedSettings().getSampleRate();

        // The driver runs the sweep on its own thread while this thread polls its progress. The
        // driver must report a negative percentage until the sweep starts, 0 to 100 while it runs,
        // and a negative value again if the sweep is interrupted.
        Thread sweepThread = new Thread(() -> {
            driver.runSweep(
                    mode,
                    start, stop,
                    samples,
                    sampleRate
            );
        });
        sweepThread.start();

        //it's necessary to wait for the sweep to begin before computing its elapsed time for the output.
        while (DriverLoader.driver().getSweepPercentage() < 0) {
            try {
                Thread.sleep(1);
            }
            catch (InterruptedException exception) {
                break;
            }
        }
        long sweepStartTiming = System.nanoTime(); //registers the system time the sweep starts at.

        while (driver.getSweepPercentage() < 100) { //while loop to allow program to call periodic operations while the sweep is loading.
            task.run();

            // Errors raised on the sweep thread reach this thread only through
            // AsyncExceptionHandler, so it is checked on every polling pass.
            Throwable asyncException = AsyncExceptionHandler.getException();
            if (asyncException != null) {
                throw new IOException("Error encountered while reading sweep.\n" + asyncException);
            }

            // A negative percentage after the sweep has started means it was interrupted. The
            // method returns -1 without storing any reading.
            if (driver.getSweepPercentage() < 0) { //breaks early if the sweep is interrupted.
                return -1;
            }

            if (Thread.currentThread().isInterrupted()) {
                DriverLoader.driver().cancelSweep();
                Thread.currentThread().interrupt();
            }
        }

        //use registered time to compute total output time.
        int sweepTimeTaken = (int)((System.nanoTime() - sweepStartTiming) / 1000000); //elapsed milliseconds of the sweep.

        ComplexReading[][] rawReadings = driver.getSweepOutput();

        // Driver output is indexed as [reading type][sample]. rawReadings[0] is read directly, so
        // the driver must return at least one reading type.
        ComplexReading[][] correctedReadings = new ComplexReading[rawReadings.length][rawReadings[0].length];
        try {
            // Each pass collects the readings of every type at one sample index, so the
            // calibration corrects all of them together. The calibration point is chosen from the
            // frequency of the first type.
            for (int currentReading = 0; currentReading < rawReadings[0].length; currentReading++) {
                ComplexReading[] currentReadings = new ComplexReading[rawReadings.length];
                for (int copy = 0; copy < rawReadings.length; copy++) {
                    currentReadings[copy] = rawReadings[copy][currentReading];
                }

                // Boards with more than one port always use calibration set
                // reflectionCalibrationMode + 1, which is 2, whatever the requested mode. This is
                // the same set the span check above uses.
                int calibrationDataRetrievalMode = mode;
                if (DriverLoader.driver().getBoardPorts() > 1) {
                    calibrationDataRetrievalMode = Main.reflectionCalibrationMode+1;
                }

                ICalibrationData calibration = ICalibrationData.findCalibrationValue(
                        CalibrationDataFileManager.getCalibrationData(calibrationDataRetrievalMode),
                        currentReadings[0].getFrequency()
                );

                ComplexReading[] currentCorrectedReadings = calibration.correctReading(currentReadings);
                for (int copy = 0; copy < rawReadings.length; copy++) {
                    correctedReadings[copy][currentReading] = currentCorrectedReadings[copy];
                }
            }
        }
        catch (ArithmeticException exception) {
            throw new ArithmeticException("Error while computing reading correction using calibration values.\n" + exception);
        }
        catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Error during calibration computing\n" + exception);
        }
        catch (NoCalibrationDataException exception) {
            throw new NoCalibrationDataException("Error: Invalid calibration data, sweep frequency goes out of bounds of saved calibration.\n[Details]: " + exception.getMessage());
        }

        //translate ComplexReading[] generic sweep data into GraphData[]
        GraphData[][] boardReadings = new GraphData[correctedReadings.length][];
        for (int readingType = 0; readingType < correctedReadings.length; readingType++) {
            boardReadings[readingType] = new GraphData[correctedReadings[readingType].length];
            for (int currentElement = 0; currentElement < correctedReadings[readingType].length; currentElement++) {
                boardReadings[readingType][currentElement] = new GraphData(correctedReadings[readingType][currentElement]);
            }
        }

        // A single reading type is stored together with its sweep mode. Several types use the
        // multi-type constructor. Either way the result becomes the main reading, replacing any
        // current main reading in place.
        if (boardReadings.length == 1) {
            Main.addBoardReading(new BoardReading(boardReadings[0], mode), true); //single reading type constructor, with the sweep mode.
        }
        else {
            Main.addBoardReading(new BoardReading(boardReadings), true);
        }

        return sweepTimeTaken;
    }
}

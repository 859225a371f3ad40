/*
 * Keeps at most one loaded one-port and one two-port calibration in static fields, and moves them
 * to and from files by Java serialization of two private wrapper classes. Saving writes the
 * wrapper and then reads the same file back through getFromFile. Saved and loaded calibrations
 * therefore take one path: a type check, then the path is remembered in the program folder, then
 * copies sorted by frequency are stored. The sorting lets getCalibrationData's arrays go to
 * ICalibrationData.findCalibrationValue, whose binary search needs ascending frequencies.
 */
package dataManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;

import main.Main;

/**
 * Reads, saves and keeps the loaded calibrations: one for one-port boards (a transmission and a reflection set of
 * points) and one for two-port boards (one set of points). A calibration file holds one serialized calibration object.
 */
public class CalibrationDataFileManager {
    /**
     * The object of a one-port calibration file.
     */
    private static class SinglePortCalibration implements Serializable {
        /**
         * The number is fixed so that files written before a recompile still match this class when
         * read.
         */
        private static final long serialVersionUID = 1L;
        /**
         * The points, indexed by mode: transmission (0) and reflection (1).
         */
        private final ICalibrationData[][] data;

        /**
         * Makes the object.
         * @param transmission the transmission points.
         * @param reflection the reflection points.
         */
        private SinglePortCalibration(ICalibrationData[] transmission, ICalibrationData[] reflection) {
            // Index 0 is transmission and 1 is reflection. getFromFile sorts each row on its own,
            // and getCalibrationData picks the row by mode.
            data = new ICalibrationData[][] {transmission, reflection};
        }
    }

    /**
     * The object of a two-port calibration file.
     */
    private static class DualPortCalibration implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The points, each correcting S11, S12, S21 and S22.
         */
        private final ICalibrationData[] data;

        /**
         * Makes the object.
         * @param data the points.
         */
        private DualPortCalibration(ICalibrationData[] data) {
            this.data = data;
        }
    }

    /**
     * The loaded one-port points indexed by mode, null when none is loaded.
     */
    private static ICalibrationData[][] singlePortData = null;
    /**
     * The loaded two-port points, null when none is loaded.
     */
    private static ICalibrationData[] dualPortData = null;
    /**
     * The paths of the loaded one-port and two-port calibration files.
     */
    private static String singlePortFileName = null, dualPortFileName = null;

    /**
     * Reads a calibration file and keeps it as the loaded calibration of its kind. Its path is written into the
     * program folder, so that the next start loads it again.
     * @param path the path of the calibration file.
     * @param dualPort true to read a two-port calibration, false for a one-port one.
     * @throws InvalidClassException if the file holds the other kind of calibration, or no calibration.
     * @throws IOException if the file can't be read or the path can't be written.
     */
    public static void getFromFile(String path, boolean dualPort) throws IOException {
        Object read;
        // The whole object is read before any check. A failed read or a file of the wrong kind
        // therefore leaves the loaded calibrations and the saved path untouched.
        try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(path))) {
            read = input.readObject();
        }
        catch (ClassNotFoundException exception) {
            // A stream naming a class unknown here is reported like a file of the wrong kind, as
            // InvalidClassException, which is itself an IOException.
            throw new InvalidClassException("The file holds no calibration: " + exception.getMessage());
        }
        // instanceof is false for null, so a file holding a serialized null is refused too.
        if (dualPort && !(read instanceof DualPortCalibration)) {
            throw new InvalidClassException("The file holds no two-port calibration.");
        }
        if (!dualPort && !(read instanceof SinglePortCalibration)) {
            throw new InvalidClassException("The file holds no one-port calibration.");
        }

        // The path is remembered before the in-memory state changes, so if this write fails the
        // previous calibration of that kind stays loaded. The folder path and the file name are
        // joined by plain concatenation, so the folder path must end with its separator.
        Files.write(Paths.get(Main.getProgramFolderPath()
                + (dualPort ? Main.calibrationDualFileName : Main.calibrationSingleFileName)), path.getBytes());
        if (dualPort) {
            // A sorted copy is kept rather than the read array, so lookups can binary-search it.
            dualPortData = sorted(((DualPortCalibration) read).data);
            dualPortFileName = path;
        }
        else {
            ICalibrationData[][] data = ((SinglePortCalibration) read).data;
            // Transmission and reflection are sorted each on its own, since their frequencies need
            // not match.
            singlePortData = new ICalibrationData[][] {sorted(data[0]), sorted(data[1])};
            singlePortFileName = path;
        }
    }

    /**
     * Saves a one-port calibration into a file and loads it.
     * @param path the path of the file to write.
     * @param transmission the transmission points.
     * @param reflection the reflection points.
     * @throws IOException if the file can't be written or read back.
     */
    public static void saveSinglePort(String path, ICalibrationData[] transmission, ICalibrationData[] reflection) throws IOException {
        write(path, new SinglePortCalibration(transmission, reflection));
        // Reading the file back checks that it was written whole. It also makes this the loaded
        // one-port calibration and remembers its path.
        getFromFile(path, false);
    }

    /**
     * Saves a two-port calibration into a file and loads it.
     * @param path the path of the file to write.
     * @param data the points.
     * @throws IOException if the file can't be written or read back.
     */
    public static void saveDualPort(String path, ICalibrationData[] data) throws IOException {
        write(path, new DualPortCalibration(data));
        getFromFile(path, true);
    }

    /**
     * Writes a calibration object into a file.
     * @param path the path of the file.
     * @param calibration the calibration object.
     * @throws IOException if the file can't be written.
     */
    private static void write(String path, Serializable calibration) throws IOException {
        // FileOutputStream creates or truncates the file, so an existing calibration at that path
        // is replaced.
        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(path))) {
            output.writeObject(calibration);
        }
    }

    /**
     * Copies points sorted by frequency.
     * @param data the points.
     * @return a sorted copy.
     */
    private static ICalibrationData[] sorted(ICalibrationData[] data) {
        ICalibrationData[] copy = data.clone();
        // Arrays.sort on objects is stable, so points of equal frequency keep their file order.
        Arrays.sort(copy, Comparator.comparingLong(ICalibrationData::getFrequency));
        return copy;
    }

    /**
     * Tells whether a one-port calibration is loaded.
     * @return true when one is loaded.
     */
    public static boolean isCalibrationLoadedSinglePort() {
        return singlePortData != null;
    }

    /**
     * Tells whether a two-port calibration is loaded.
     * @return true when one is loaded.
     */
    public static boolean isCalibrationLoadedDualPort() {
        return dualPortData != null;
    }

    /**
     * Gets the loaded points of a mode, sorted by frequency.
     * @param mode {@link Main#transmissionCalibrationMode} or {@link Main#reflectionCalibrationMode} for the one-port
     *             calibration, {@code Main.reflectionCalibrationMode + 1} for the two-port one.
     * @return the points, or null when no calibration of that kind is loaded.
     * @throws IllegalArgumentException if the mode is none of these.
     */
    public static ICalibrationData[] getCalibrationData(int mode) {
        if (mode == Main.transmissionCalibrationMode || mode == Main.reflectionCalibrationMode) {
            // The mode is used directly as the row index. The two one-port mode constants must
            // therefore match the rows of SinglePortCalibration: transmission 0, reflection 1.
            return singlePortData == null ? null : singlePortData[mode];
        }
        // The two-port kind has no constant of its own; it is asked for with the number after the
        // reflection mode.
        if (mode == Main.reflectionCalibrationMode + 1) {
            return dualPortData;
        }
        throw new IllegalArgumentException("Unknown calibration mode " + mode);
    }

    /**
     * Gets the path of the loaded one-port calibration file.
     * @return the path, or null when none is loaded.
     */
    public static String getCalibrationDataFileNameSinglePort() {
        return singlePortFileName;
    }

    /**
     * Gets the path of the loaded two-port calibration file.
     * @return the path, or null when none is loaded.
     */
    public static String getCalibrationDataFileNameDualPort() {
        return dualPortFileName;
    }
}

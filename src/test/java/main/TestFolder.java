/*
 * Gives each test a fresh temporary program folder with the drivers, calibrations and saves
 * subfolders, and points Main's static programFolderPath at it. A test that calls it therefore
 * starts without earlier saved settings and files.
 */
package main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Points the program at a new temporary program folder, with the folders that Main.main makes.
 */
public class TestFolder {
    /**
     * Makes a temporary program folder with its drivers, calibrations and saves folders and sets it as the program's.
     * @return the program folder.
     * @throws IOException if the folder can't be made.
     */
    public static File use() throws IOException {
        File folder = Files.createTempDirectory("program-test").toFile();
        new File(folder, Main.driverFolderName).mkdirs();
        new File(folder, Main.calibrationFolderName).mkdirs();
        new File(folder, Main.savesFolderName).mkdirs();
        // The path is set directly on the static field, so it holds until the next call replaces
        // it.
        Main.programFolderPath = folder.getAbsolutePath();
        return folder;
    }
}

package dataManager;

import java.io.IOException;

/**
 * SKELETON (issue 6).
 */
public class CalibrationDataFileManager {
    public static void getFromFile(String path, boolean dualPort) throws IOException { throw new IOException("issue 6"); }
    public static boolean isCalibrationLoadedSinglePort() { return false; }
    public static boolean isCalibrationLoadedDualPort() { return false; }
    public static ICalibrationData[] getCalibrationData(int mode) { return new ICalibrationData[0]; }
    public static String getCalibrationDataFileNameSinglePort() { return null; }
    public static String getCalibrationDataFileNameDualPort() { return null; }
}

package deviceDriver;

import exceptions.DriverException;
import exceptions.FileException;

import java.io.IOException;

/**
 * SKELETON (issue 4).
 */
public class DriverLoader {
	public static String loadDriverPackage(String packagePath, String driverFolder) throws FileException { throw new FileException("issue 4"); }
	public static void loadDriver(String driverFilePath) throws IOException { throw new IOException("issue 4"); }
	public static IDeviceDriver driver() throws DriverException { throw new DriverException("No driver loaded"); }
	public static boolean driverPresent() { return false; }
	public static String getDriverPath() { return null; }
	public static String getDriverFileName() { return null; }
	public static String getDriverDisplayName() { return null; }
}

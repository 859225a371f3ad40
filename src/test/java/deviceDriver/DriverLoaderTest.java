/*
 * Tests installing driver packages into a drivers folder and loading drivers from it.
 * installDefaultDrivers repeats the first-start install into a fresh program folder, and the board
 * window tests reuse it. One test runs Main.main twice with user.home moved to a temporary
 * directory. The first run installs and writes the version, latest driver and board files; the
 * second run is checked to skip the install and reload the saved driver and board. DriverLoader
 * keeps the loaded driver as static state shared by all these steps.
 */
package deviceDriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import exceptions.DriverException;
import exceptions.FileException;

import guiManager.DeviceString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import main.Main;
import main.TestFolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.framework.junit5.ApplicationExtension;

/**
 * Installing driver packages and loading drivers.
 */
public class DriverLoaderTest {
	/**
	 * Does what the first start does: copies the packed default driver package into a new temporary program folder and
	 * installs it into its drivers folder.
	 * @return the drivers folder.
	 * @throws Exception if the package can't be installed.
	 */
	public static File installDefaultDrivers() throws Exception {
		// Each call gives a new program folder, so the package copy below never meets an existing
		// file.
		File folder = TestFolder.use();
		File driverPackage = new File(folder, Main.defaultDriversName);
		// The default package is read from the classpath under the same name Main uses.
		try(InputStream source = Main.class.getResourceAsStream("/" + Main.defaultDriversName)) {
			Files.copy(source, driverPackage.toPath());
		}
		File drivers = new File(folder, Main.driverFolderName);
		// loadDriverPackage returns the list of invalid entries; an empty string means every entry
		// of the default package installed.
		assertEquals("", DriverLoader.loadDriverPackage(driverPackage.getPath(), drivers.getPath()));
		return drivers;
	}
	
	/**
	 * The first start installs the packed stand-in package, each driver with its board image, and each driver loads;
	 * the version file makes the next start skip the install, and that start reloads the saved driver and board.
	 * @throws Exception on any error.
	 */
	@Test
	@ExtendWith(ApplicationExtension.class)
	void firstStartInstallsOnceAndNextStartReconnects() throws Exception {
		// Main builds its program folder under user.home, so pointing user.home at a temporary
		// directory keeps both runs away from the real home. The finally block restores it even
		// when an assertion fails.
		String realHome = System.getProperty("user.home");
		File home = Files.createTempDirectory("home").toFile(), folder = new File(home, Main.programFolderName);
		System.setProperty("user.home", home.getPath());
		try {
			//the toolkit runs already, so launch refuses after every start step has run
			assertThrows(IllegalStateException.class, () -> Main.main(new String[0]));
			File drivers = new File(folder, Main.driverFolderName);
			// The default package holds exactly two drivers, and each must come with a PNG of the
			// same base name.
			String[] driverFiles = drivers.list((dir, name) -> name.endsWith(".class"));
			assertEquals(2, driverFiles.length);
			for(String driverFile : driverFiles) {
				assertTrue(new File(drivers, driverFile.replace(".class", ".png")).isFile());
				// Loading a driver records its file name in the latest driver file, so every load
				// overwrites what the previous one wrote.
				DriverLoader.loadDriver(new File(drivers, driverFile).getPath());
				assertEquals(driverFile.replace(".class", ""), DriverLoader.getDriverDisplayName());
				assertEquals(driverFile, Files.readString(new File(folder + Main.latestDriverFileName).toPath()));
			}
			// The first driver is deleted. If the second start reinstalled the package, the file
			// would come back and the assertion at 292 would fail.
			assertTrue(new File(drivers, driverFiles[0]).delete());
			// The latest driver file names the second driver, which the second start should load.
			Files.writeString(new File(folder + Main.latestDriverFileName).toPath(), driverFiles[1]);
			try(ObjectOutputStream board = new ObjectOutputStream(new FileOutputStream(folder + Main.latestBoardDescription))) {
				// The saved board description has the nickname Bench and the address
				// saved-bench-board; the second start should reconnect to that address.
				board.writeObject(new DeviceString("Bench", "saved-bench-board"));
			}
			assertThrows(IllegalStateException.class, () -> Main.main(new String[0]));
			assertFalse(new File(drivers, driverFiles[0]).exists());
			assertEquals(driverFiles[1], DriverLoader.getDriverFileName());
			// The driver's board port description is the address from the saved board, which shows
			// the board was reconnected and not just the driver loaded.
			assertEquals("saved-bench-board", DriverLoader.driver().getBoardPortDescription());
		} finally {
			System.setProperty("user.home", realHome);
		}
	}
	
	/**
	 * A package's invalid entries are listed and left out while its valid driver is installed; a file that is not a
	 * package fails; a file that is not a usable driver doesn't replace the loaded driver.
	 * @throws Exception on any error.
	 */
	@Test
	void invalidEntriesAreListedAndLeftOut() throws Exception {
		File drivers = installDefaultDrivers();
		// mixed.jar and the target folder sit beside the installed defaults, so installing into
		// target leaves the drivers folder unchanged.
		File mixed = new File(Main.getProgramFolderPath(), "mixed.jar"), target = new File(Main.getProgramFolderPath(), "target");
		try(JarFile source = new JarFile(new File(Main.getProgramFolderPath(), Main.defaultDriversName));
				JarOutputStream out = new JarOutputStream(new FileOutputStream(mixed))) {
			for(Enumeration<JarEntry> entries = source.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				// Only the SimulatedOnePortBoard entries and the standin/ folder are copied, so
				// the one valid driver keeps the classes it needs.
				if(!entry.getName().startsWith("SimulatedOnePortBoard.") && !entry.getName().startsWith("standin/")) continue;
				out.putNextEntry(new JarEntry(entry.getName()));
				source.getInputStream(entry).transferTo(out);
			}
			// Broken.class is not class bytes, and Broken.png is an image entry with no content;
			// both must be reported as invalid.
			out.putNextEntry(new JarEntry("Broken.class"));
			out.write("not a class".getBytes());
			out.putNextEntry(new JarEntry("Broken.png"));
		}
		String invalid = DriverLoader.loadDriverPackage(mixed.getPath(), target.getPath());
		// The invalid list names both broken entries and none of the valid Simulated ones; the
		// list itself is the assertion message.
		assertTrue(invalid.contains("Broken.class") && invalid.contains("Broken.png") && !invalid.contains("Simulated"), invalid);
		assertEquals(Set.of("SimulatedOnePortBoard.class", "SimulatedOnePortBoard.png", "standin"), Set.of(target.list()));
		// A PNG is not a package, so installing from it fails with FileException.
		assertThrows(FileException.class, () -> DriverLoader.loadDriverPackage(new File(drivers, "SimulatedOnePortBoard.png").getPath(), target.getPath()));
		
		DriverLoader.loadDriver(new File(target, "SimulatedOnePortBoard.class").getPath());
		// standin/SimulatedBoard.class is in the package but is not a usable driver, so loading it
		// throws DriverException.
		assertThrows(DriverException.class, () -> DriverLoader.loadDriver(new File(target, "standin/SimulatedBoard.class").getPath()));
		// The failed load leaves SimulatedOnePortBoard, loaded two lines earlier, as the current
		// driver.
		assertEquals("SimulatedOnePortBoard", DriverLoader.getDriverDisplayName());
	}
}

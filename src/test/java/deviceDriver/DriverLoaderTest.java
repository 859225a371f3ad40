package deviceDriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import exceptions.DriverException;
import exceptions.FileException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import main.Main;
import main.TestFolder;

import org.junit.jupiter.api.Test;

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
		File folder = TestFolder.use();
		File driverPackage = new File(folder, Main.defaultDriversName);
		try(InputStream source = Main.class.getResourceAsStream("/" + Main.defaultDriversName)) {
			Files.copy(source, driverPackage.toPath());
		}
		File drivers = new File(folder, Main.driverFolderName);
		assertEquals("", DriverLoader.loadDriverPackage(driverPackage.getPath(), drivers.getPath()));
		return drivers;
	}
	
	/**
	 * J1: the packed stand-in package installs each driver with its board image, and each driver loads and is saved as
	 * the driver of the next start.
	 * @throws Exception on any error.
	 */
	@Test
	void defaultPackageInstallsAndEachDriverLoads() throws Exception {
		File drivers = installDefaultDrivers();
		String[] driverFiles = drivers.list((dir, name) -> name.endsWith(".class"));
		assertEquals(2, driverFiles.length);
		for(String driverFile : driverFiles) {
			assertTrue(new File(drivers, driverFile.replace(".class", ".png")).isFile());
			DriverLoader.loadDriver(new File(drivers, driverFile).getPath());
			assertEquals(driverFile, DriverLoader.getDriverFileName());
			assertEquals(driverFile.replace(".class", ""), DriverLoader.getDriverDisplayName());
			assertEquals(driverFile, Files.readString(new File(Main.getProgramFolderPath() + Main.latestDriverFileName).toPath()));
			assertTrue(DriverLoader.driver().getBoardPorts() >= 1);
		}
	}
	
	/**
	 * J11: a package's invalid entries are listed and left out while its valid driver is installed; a file that is not a
	 * package fails; a file that is not a usable driver doesn't replace the loaded driver.
	 * @throws Exception on any error.
	 */
	@Test
	void invalidEntriesAreListedAndLeftOut() throws Exception {
		File drivers = installDefaultDrivers();
		File mixed = new File(Main.getProgramFolderPath(), "mixed.jar"), target = new File(Main.getProgramFolderPath(), "target");
		try(JarFile source = new JarFile(new File(Main.getProgramFolderPath(), Main.defaultDriversName));
				JarOutputStream out = new JarOutputStream(new FileOutputStream(mixed))) {
			for(Enumeration<JarEntry> entries = source.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				if(!entry.getName().startsWith("SimulatedOnePortBoard.") && !entry.getName().startsWith("standin/")) continue;
				out.putNextEntry(new JarEntry(entry.getName()));
				source.getInputStream(entry).transferTo(out);
			}
			out.putNextEntry(new JarEntry("Broken.class"));
			out.write("not a class".getBytes());
			out.putNextEntry(new JarEntry("Broken.png"));
		}
		String invalid = DriverLoader.loadDriverPackage(mixed.getPath(), target.getPath());
		assertTrue(invalid.contains("Broken.class") && invalid.contains("Broken.png") && !invalid.contains("Simulated"), invalid);
		assertEquals(Set.of("SimulatedOnePortBoard.class", "SimulatedOnePortBoard.png", "standin"), Set.of(target.list()));
		assertThrows(FileException.class, () -> DriverLoader.loadDriverPackage(new File(drivers, "SimulatedOnePortBoard.png").getPath(), target.getPath()));
		
		DriverLoader.loadDriver(new File(target, "SimulatedOnePortBoard.class").getPath());
		assertThrows(DriverException.class, () -> DriverLoader.loadDriver(new File(target, "standin/SimulatedBoard.class").getPath()));
		assertEquals("SimulatedOnePortBoard", DriverLoader.getDriverDisplayName());
	}
}

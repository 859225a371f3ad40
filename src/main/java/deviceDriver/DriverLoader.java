/*
 * Checks driver classes by reflection and keeps the one driver in use, with its file, in shared
 * static fields. Installing a package takes two passes over the jar. The first checks every
 * top-level class without running it and collects the valid driver names; the second copies only
 * what belongs to them. Loading creates the driver in a fresh class loader before swapping it in,
 * so a failed load keeps the previous driver. Every reader goes through driverPresent, which drops
 * the driver once its file is gone.
 */
package deviceDriver;

import exceptions.DriverException;
import exceptions.FileException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import main.Main;

/**
 * Installs driver packages and loads the board driver in use.<br>
 * A driver is a <code>.class</code> file in the drivers folder holding a class of the default package named like the file
 * (<code>Board.class</code> holds the class <code>Board</code>), public, not abstract, implementing {@link IDeviceDriver}
 * and with a public constructor without arguments. Classes in packages (folders of the drivers folder) are the drivers'
 * support classes. A board image has the base name of its driver and an extension of {@link Main#imageFileExtensions}.
 */
public class DriverLoader {
	/**
	 * The driver in use, null when none is loaded.
	 */
	private static volatile IDeviceDriver driver = null;
	/**
	 * The file of the driver in use, null when none is loaded.
	 */
	private static volatile File driverFile = null;
	
	/**
	 * Installs a driver package (a .jar) into the drivers folder: every valid driver class entry, the support classes in
	 * packages and the board images named like a driver of the package are copied, replacing files of the same name.
	 * @param packagePath path of the package file.
	 * @param driverFolder path of the drivers folder, made if missing.
	 * @return the invalid entries with their reasons, one a line; "" when all entries are valid.
	 * @throws FileException if the package can't be read or the files can't be written into the drivers folder.
	 */
	public static String loadDriverPackage(String packagePath, String driverFolder) throws FileException {
		StringBuilder invalid = new StringBuilder();
		try (JarFile jar = new JarFile(packagePath);
				URLClassLoader checker = new URLClassLoader(new URL[] {new File(packagePath).toURI().toURL()}, DriverLoader.class.getClassLoader())) {
			List<JarEntry> entries = Collections.list(jar.entries());
			List<String> drivers = new ArrayList<>();
			for(JarEntry entry : entries) { //drivers first, images are only taken along with a driver
				String name = entry.getName();
				// Only top-level classes of the default package can be drivers. A name containing
				// '$' is a nested class, judged in the second pass by its enclosing class's
				// result.
				if(name.endsWith(".class") && !name.contains("/") && !name.contains("$")) { //nested classes go with their driver
					String reason = checkDriverClass(checker, name.substring(0, name.length() - ".class".length()));
					if(reason == null) drivers.add(baseName(name));
					else invalid.append(name).append(": ").append(reason).append('\n');
				}
			}
			Path folder = Paths.get(driverFolder);
			for(JarEntry entry : entries) {
				String name = entry.getName();
				// Directory entries are skipped because createDirectories makes folders as needed.
				// The jar's META-INF entries are never installed.
				if(entry.isDirectory() || name.startsWith("META-INF/")) continue;
				// Strips the extension and everything from the first '$', so "Board$Inner.class"
				// and "Board.png" both map to "Board". Names inside folders keep their folder and
				// never match a driver.
				boolean ofDriver = drivers.contains(baseName(name).replaceFirst("\\$.*", ""));
				// Classes in folders are always copied as support classes. Top-level classes are
				// copied only when they belong to a valid driver, which drops invalid drivers and
				// their nested classes. Other files are copied only as the image of a valid
				// driver.
				boolean copy = name.endsWith(".class") ? name.contains("/") || ofDriver : isImage(name) && ofDriver;
				if(!copy) {
					// Skipped classes are not listed here, because invalid top-level classes were
					// already reported in the first pass. Nested classes of an invalid driver go
					// unreported.
					if(!name.endsWith(".class")) invalid.append(name).append(": not a driver class nor the image of a driver\n");
					continue;
				}
				Path target = folder.resolve(name);
				Files.createDirectories(target.getParent());
				try (InputStream source = jar.getInputStream(entry)) {
					Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException packageErr) {
			// Any read or write error ends the install; files copied before it stay in the drivers
			// folder.
			throw new FileException("Error while installing the driver package [" + packagePath + "]: " + packageErr);
		}
		return invalid.toString();
	}
	
	/**
	 * Checks that a class of the default package can be used as a driver.
	 * @param loader the class loader to load it with.
	 * @param className the name of the class.
	 * @return null if it is a valid driver, else why it isn't.
	 */
	private static String checkDriverClass(ClassLoader loader, String className) {
		try {
			// Passing false loads the class without running its static initializers, so the check
			// runs none of the driver's code.
			Class<?> driverClass = Class.forName(className, false, loader);
			if(!IDeviceDriver.class.isAssignableFrom(driverClass)) return "doesn't implement " + IDeviceDriver.class.getName();
			if(!Modifier.isPublic(driverClass.getModifiers()) || Modifier.isAbstract(driverClass.getModifiers()))
				return "not a public concrete class";
			driverClass.getConstructor(); //the public constructor without arguments
			return null;
		} catch (ReflectiveOperationException | LinkageError loadErr) {
			// LinkageError covers classes that fail to load, such as a bad class file or a missing
			// superclass. The error's text becomes the reason.
			return loadErr.toString();
		}
	}
	
	/**
	 * Loads the driver of a driver file and makes it the driver in use; its file name is saved into
	 * {@link Main#latestDriverFileName} so that the next start loads it again.
	 * @param driverFilePath path of the driver's .class file, the folder holding it is the drivers folder.
	 * @throws IOException if the file doesn't hold a valid driver (the loaded driver stays) or the file name can't be saved.
	 */
	public static void loadDriver(String driverFilePath) throws IOException {
		File file = new File(driverFilePath).getAbsoluteFile();
		if(!file.isFile() || !file.getName().endsWith(".class")) throw new DriverException("Not a driver file: " + file);
		//a new loader each time, so that a driver file that was replaced is read again
		URLClassLoader loader = new URLClassLoader(new URL[] {file.getParentFile().toURI().toURL()}, DriverLoader.class.getClassLoader());
		// The check uses the same loader, so the class created below is the very one that passed
		// the check.
		String reason = checkDriverClass(loader, baseName(file.getName()));
		if(reason != null) throw new DriverException("Invalid driver [" + file.getName() + "]: " + reason);
		IDeviceDriver created;
		try {
			// Static initializers and the constructor run here. Anything they throw, unchecked
			// exceptions included, becomes a DriverException before the driver in use changes.
			created = (IDeviceDriver) Class.forName(baseName(file.getName()), true, loader).getConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError | RuntimeException creationErr) {
			throw new DriverException("Error while creating the driver [" + file.getName() + "]: " + creationErr);
		}
		// driver and driverFile change together under the class lock. Every synchronized reader
		// holds the same lock, so none sees a driver paired with another driver's file.
		synchronized(DriverLoader.class) {
			driver = created;
			driverFile = file;
		}
		// The name is saved after the swap, so if this write fails, the new driver is already in
		// use although the call throws. Only the file name is kept, not its folder.
		Files.writeString(Paths.get(Main.getProgramFolderPath() + Main.latestDriverFileName), file.getName());
	}
	
	/**
	 * Gets the driver in use. A driver whose file was deleted is unloaded.
	 * @return the loaded driver.
	 * @throws DriverException if no driver is loaded.
	 */
	public static synchronized IDeviceDriver driver() throws DriverException {
		if(!driverPresent()) throw new DriverException("No driver loaded");
		return driver;
	}
	
	/**
	 * Tells whether a driver is loaded; a driver whose file was deleted is unloaded here.
	 * @return true if a driver is loaded.
	 */
	public static synchronized boolean driverPresent() {
		// File.exists is checked on every call, so deleting the driver's file unloads the driver
		// at the next query.
		if(driverFile != null && !driverFile.exists()) { //the driver's file was deleted
			driver = null;
			driverFile = null;
		}
		return driver != null;
	}
	
	/**
	 * Gets the path of the loaded driver's file.
	 * @return the absolute path, null when no driver is loaded.
	 */
	public static synchronized String getDriverPath() {
		return driverPresent() ? driverFile.getPath() : null;
	}
	
	/**
	 * Gets the file name of the loaded driver.
	 * @return the file name (e.g. "Board.class"), null when no driver is loaded.
	 */
	public static synchronized String getDriverFileName() {
		return driverPresent() ? driverFile.getName() : null;
	}
	
	/**
	 * Gets the name to show for the loaded driver, its class's name.
	 * @return the driver class's name, null when no driver is loaded.
	 */
	public static synchronized String getDriverDisplayName() {
		return driverPresent() ? driver.getClass().getName() : null;
	}
	
	/**
	 * Removes the last extension of a file name.
	 * @param fileName the file name, e.g. "Board.class".
	 * @return the base name, e.g. "Board".
	 */
	private static String baseName(String fileName) {
		// Removes the last dot and the characters after it. A name without a dot comes back
		// unchanged, and "a.b.c" gives "a.b".
		return fileName.replaceFirst("\\.([^.]+)$", "");
	}
	
	/**
	 * Tells whether a file name has an image extension of {@link Main#imageFileExtensions}.
	 * @param fileName the file name.
	 * @return true for an image.
	 */
	private static boolean isImage(String fileName) {
		// Only the file name is lowercased, so only extensions listed in lowercase can match.
		for(String extension : Main.imageFileExtensions) if(fileName.toLowerCase().endsWith(extension)) return true;
		return false;
	}
}

// STAND-IN (stubs/): a simulated board and its driver, in place of the maker's boards and drivers, which can't be had.
package standin;

import dataManager.ComplexReading;

import deviceDriver.IDeviceDriver;
import deviceDriver.NetworkScanner;

import exceptions.AsyncExceptionHandler;
import exceptions.FileException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import main.Main;

/**
 * STAND-IN for the maker's network analyser boards and their drivers, which can't be had: the shared simulation of the
 * stand-in boards of stubs/. No device is rebuilt: a "board" connects to any non-blank address and computes its readings
 * from the requested sweep and from what is plugged into its ports, named by the word in the file {@value #pluggedFile}
 * of the program folder (main.Main.getProgramFolderPath()), read at each sweep: open, short, load, through; anything else (or no file) is the device under
 * test, a series RLC resonator between the two ports. Each port sees it through a fixed error box, so that a
 * calibration visibly corrects the readings: reflection raw = e00 + e10e01 * G / (1 - e11 * G),
 * transmission raw = {@link #tracking} * S21.
 */
public abstract class SimulatedBoard implements IDeviceDriver {
	/**
	 * Name of the file in the program folder telling what is plugged into the ports.
	 */
	public static final String pluggedFile = "plugged.txt";
	/**
	 * Error box of each port as {directivity e00, source match e11, reflection tracking e10e01}, each {real, imaginary}.
	 */
	public static final double[][][] errorBox = {
			{{0.05, 0.03}, {0.10, -0.05}, {0.90, 0.10}},
			{{-0.04, 0.02}, {0.08, 0.06}, {0.85, -0.15}}};
	/**
	 * Transmission tracking {real, imaginary}.
	 */
	public static final double[] tracking = {0.70, 0.20};
	/**
	 * Standard deviation of the receiver noise added to each raw value (about -80 dB), so that no reading is exactly 0.
	 */
	private static final double noiseLevel = 1e-4;
	/**
	 * Source of the receiver noise.
	 */
	private static final Random noise = new Random();
	/**
	 * Device under test: series RLC resonator (ohm, henry, farad) between the ports, resonating near 100 MHz.
	 */
	private static final double dutR = 40, dutL = 1e-6, dutC = 2.533e-12, z0 = 50;
	
	/** Number of ports, 1 or 2. */
	private final int ports;
	/** Frequency range in Hz. */
	private final long minFreq, maxFreq;
	/** Address of the connected board, null when not connected. */
	private volatile String address = null;
	/** When the board was connected, in milliseconds since the epoch. */
	private volatile long connectedAt;
	/** Sweep cancel request, bootloader mode and generator running. */
	private volatile boolean cancel = false, bootloader = false, generatorOn = false;
	/** Sweep percentage and firmware upload status, negative when idle. */
	private volatile double sweepPercentage = -1, uploadStatus = -1;
	/** Readings of the last sweep, [parameter][sample]. */
	private volatile ComplexReading[][] output = null;
	/** Number of firmware uploads, the last number of the firmware version. */
	private volatile int firmwareWrites = 0;
	
	/**
	 * Makes a simulated board.
	 * @param ports 1 for a one-port board (one parameter per sweep), 2 for a two-port board (S11, S12, S21, S22).
	 * @param minFreq lowest frequency in Hz.
	 * @param maxFreq highest frequency in Hz.
	 */
	protected SimulatedBoard(int ports, long minFreq, long maxFreq) {
		this.ports = ports;
		this.minFreq = minFreq;
		this.maxFreq = maxFreq;
	}
	
	/** @return the highest frequency in Hz. */
	@Override public long maxSupportedFrequency() {return maxFreq;}
	/** @return the lowest frequency in Hz. */
	@Override public long minSupportedFrequency() {return minFreq;}
	/** @return the lowest sample rate. */
	@Override public int getMinSampleRate() {return 1;}
	/** @return the highest sample rate. */
	@Override public int getMaxSampleRate() {return 8;}
	/** @return one generator port. */
	@Override public int getGeneratorBoardPorts() {return 1;}
	/** @return the number of ports. */
	@Override public int getBoardPorts() {return ports;}
	/** @return 0 to 100 while sweeping, 100 until the readings are taken, negative when idle or cancelled. */
	@Override public double getSweepPercentage() {return sweepPercentage;}
	/** @return true, the firmware can be updated. */
	@Override public boolean firmwareUpdateSupported() {return true;}
	/** @return 0 verifying, 0 to 100 writing, 100 rebooting, -1 idle. */
	@Override public double getFirmwareUploadStatus() {return uploadStatus;}
	/** @return the connected board's address, null when not connected. */
	@Override public String getBoardPortDescription() {return address;}
	/** @return the network scanner's port. */
	@Override public short getDefaultWirelessPort() {return (short) NetworkScanner.getScanPort();}
	
	/**
	 * Gets the finished sweep's readings and makes the board idle (a negative percentage).
	 * @return the readings [parameter][sample].
	 */
	@Override
	public ComplexReading[][] getSweepOutput() {
		if(sweepPercentage == 100) sweepPercentage = -1;
		return output;
	}
	
	/**
	 * Stops the running sweep; its percentage turns negative.
	 */
	@Override
	public void cancelSweep() {
		cancel = true;
	}
	
	/**
	 * Sweeps on the calling thread, about 1 ms per sample (2 s at most). Errors go to {@link AsyncExceptionHandler}.
	 * @param mode 0 transmission (S21), else reflection (S11); ignored by two-port boards.
	 * @param start lowest frequency in Hz.
	 * @param stop highest frequency in Hz.
	 * @param samples number of samples.
	 * @param sampleRate sample rate, not simulated.
	 */
	@Override
	public void runSweep(int mode, long start, long stop, int samples, int sampleRate) {
		cancel = false;
		sweepPercentage = 0;
		if(address == null || samples < 1 || start > stop) {
			AsyncExceptionHandler.throwException(new IOException(address == null ? "No board connected" : "Invalid sweep span or samples"));
			pause(50); //lets the caller see that the sweep started and failed
			sweepPercentage = -1;
			return;
		}
		String plugged = plugged();
		ComplexReading[][] result = new ComplexReading[ports == 1 ? 1 : 4][samples];
		int step = samples / 2000 + 1;
		for(int sample = 0; sample < samples; sample++) {
			if(cancel) {
				sweepPercentage = -1;
				return;
			}
			long frequency = samples == 1 ? start : start + Math.round((double) (stop - start) * sample / (samples - 1));
			double[][] s = standard(plugged, frequency); //S11, S12, S21, S22
			double[][] raw = ports == 1 ? new double[][] {mode == 0 ? multiply(tracking, s[2]) : reflection(0, s[0])}
					: new double[][] {reflection(0, s[0]), multiply(tracking, s[1]), multiply(tracking, s[2]), reflection(1, s[3])};
			for(int parameter = 0; parameter < raw.length; parameter++)
				result[parameter][sample] = new ComplexReading(raw[parameter][0] + noiseLevel * noise.nextGaussian(),
						raw[parameter][1] + noiseLevel * noise.nextGaussian(), frequency);
			if(sample % step == 0) pause(1);
			sweepPercentage = 100.0 * sample / samples;
		}
		output = result;
		sweepPercentage = 100;
	}
	
	/**
	 * Reads what is plugged into the ports.
	 * @return the word of the plugged file, "" when there is none.
	 */
	private static String plugged() {
		try {
			return Files.readString(Paths.get(Main.getProgramFolderPath(), pluggedFile)).trim().toLowerCase();
		} catch (IOException | RuntimeException noFile) {
			return "";
		}
	}
	
	/**
	 * The true S-parameters of what is plugged in.
	 * @param plugged the plugged word.
	 * @param frequency the frequency in Hz.
	 * @return S11, S12, S21, S22, each {real, imaginary}.
	 */
	private static double[][] standard(String plugged, long frequency) {
		double[] zero = {0, 0};
		switch(plugged) {
			case "open": return new double[][] {{1, 0}, zero, zero, {1, 0}};
			case "short": return new double[][] {{-1, 0}, zero, zero, {-1, 0}};
			case "load": return new double[][] {zero, zero, zero, zero};
			case "through": return new double[][] {zero, {1, 0}, {1, 0}, zero};
			default: //series element Z between the ports: S11 = S22 = Z / (Z + 2 Z0), S21 = S12 = 2 Z0 / (Z + 2 Z0)
				double omega = 2 * Math.PI * frequency;
				double[] z = {dutR, omega * dutL - 1 / (omega * dutC)};
				double[] reflection = divide(z, new double[] {z[0] + 2 * z0, z[1]});
				double[] transmission = divide(new double[] {2 * z0, 0}, new double[] {z[0] + 2 * z0, z[1]});
				return new double[][] {reflection, transmission, transmission, reflection};
		}
	}
	
	/**
	 * Applies a port's error box to a reflection.
	 * @param port 0 or 1.
	 * @param g the true reflection.
	 * @return e00 + e10e01 * G / (1 - e11 * G).
	 */
	private static double[] reflection(int port, double[] g) {
		double[][] box = errorBox[port];
		double[] denominator = multiply(box[1], g);
		double[] term = divide(multiply(box[2], g), new double[] {1 - denominator[0], -denominator[1]});
		return new double[] {box[0][0] + term[0], box[0][1] + term[1]};
	}
	
	/**
	 * Multiplies complex numbers.
	 * @param a {real, imaginary}.
	 * @param b {real, imaginary}.
	 * @return a * b.
	 */
	private static double[] multiply(double[] a, double[] b) {
		return new double[] {a[0] * b[0] - a[1] * b[1], a[0] * b[1] + a[1] * b[0]};
	}
	
	/**
	 * Divides complex numbers.
	 * @param a {real, imaginary}.
	 * @param b {real, imaginary}, not zero.
	 * @return a / b.
	 */
	private static double[] divide(double[] a, double[] b) {
		double norm = b[0] * b[0] + b[1] * b[1];
		return new double[] {(a[0] * b[0] + a[1] * b[1]) / norm, (a[1] * b[0] - a[0] * b[1]) / norm};
	}
	
	/**
	 * Sleeps.
	 * @param milliseconds how long.
	 */
	private static void pause(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Throws if no board is connected.
	 * @throws IOException when not connected.
	 */
	private void requireBoard() throws IOException {
		if(address == null) throw new IOException("No board connected");
	}
	
	/**
	 * Starts the generator; it stays locked until stopped.
	 * @throws IOException when not connected, already running or the frequencies are outside the board's range.
	 */
	@Override
	public void startGenerator(long minFreq, long maxFreq, double amplitude, double duty, double phase) throws IOException {
		requireBoard();
		if(generatorOn) throw new IOException("Generator running, stop it first");
		if(minFreq < this.minFreq || maxFreq > this.maxFreq || minFreq > maxFreq)
			throw new IOException("Generator frequencies outside " + this.minFreq + " - " + this.maxFreq + " Hz");
		generatorOn = true;
	}
	
	/**
	 * Stops the generator, if running.
	 * @throws IOException when not connected.
	 */
	@Override
	public void stopGenerator() throws IOException {
		requireBoard();
		generatorOn = false;
	}
	
	/**
	 * Gets the firmware version, its last number counts the firmware uploads.
	 * @throws IOException when not connected.
	 */
	@Override
	public String getFirmwareVersion() throws IOException {
		requireBoard();
		return "1.0.0." + firmwareWrites;
	}
	
	/**
	 * Gets the battery voltage, discharging from 4.2 V by 0.1 V an hour down to 3.3 V since the connection.
	 * @throws IOException when not connected.
	 */
	@Override
	public double getBatteryVoltage() throws IOException {
		requireBoard();
		return Math.max(3.3, 4.2 - (System.currentTimeMillis() - connectedAt) / 36e6);
	}
	
	/**
	 * Resets the board: stops the sweep and the generator and leaves the bootloader.
	 * @throws IOException when not connected.
	 */
	@Override
	public void resetBoard() throws IOException {
		requireBoard();
		cancel = true;
		generatorOn = false;
		bootloader = false;
		sweepPercentage = -1;
	}
	
	/**
	 * Connects to any non-blank address.
	 * @throws IllegalArgumentException for a null or blank address.
	 */
	@Override
	public void boardConnect(String connectionAddress) throws IOException, IllegalArgumentException {
		if(connectionAddress == null || connectionAddress.isBlank()) throw new IllegalArgumentException("No board address");
		address = connectionAddress.trim();
		connectedAt = System.currentTimeMillis();
	}
	
	/**
	 * Disconnects the board, if connected.
	 */
	@Override
	public void boardDisconnect() throws IOException {
		address = null;
		cancel = true;
		generatorOn = false;
		bootloader = false;
	}
	
	/**
	 * Puts the board into bootloader mode.
	 * @throws IOException when not connected.
	 */
	@Override
	public void bootloaderConnection() throws IOException {
		requireBoard();
		pause(300);
		bootloader = true;
	}
	
	/**
	 * Leaves bootloader mode.
	 */
	@Override
	public void bootloaderDisconnect() throws IOException {
		bootloader = false;
	}
	
	/**
	 * Checks the Intel HEX file (status 0), writes its data (0 to 100, about 3 s), reboots (exactly 100, 1 s), then
	 * goes idle (-1) out of bootloader mode. An invalid file or a board not in bootloader mode goes to
	 * {@link AsyncExceptionHandler}.
	 */
	@Override
	public void uploadFirmware(File updateFile, Logger updaterLog) {
		uploadStatus = 0;
		updaterLog.info("Verifying " + updateFile + "\n");
		int dataBytes;
		try {
			if(!bootloader) throw new IOException("Board is not in bootloader mode");
			dataBytes = checkIntelHex(Files.readAllLines(updateFile.toPath()));
		} catch (IOException | RuntimeException invalid) {
			updaterLog.severe("Upload failed: " + invalid.getMessage() + "\n");
			AsyncExceptionHandler.throwException(invalid);
			uploadStatus = -1;
			return;
		}
		updaterLog.info("Writing " + dataBytes + " bytes\n");
		for(int step = 1; step < 60; step++) {
			pause(50);
			uploadStatus = 100.0 * step / 60;
		}
		uploadStatus = 100;
		updaterLog.info("Rebooting\n");
		pause(1000);
		firmwareWrites++;
		bootloader = false;
		uploadStatus = -1;
		updaterLog.info("Done, firmware " + "1.0.0." + firmwareWrites + "\n");
	}
	
	/**
	 * Checks the syntax and checksums of Intel HEX records; the file must end with the end-of-file record.
	 * @param lines the lines of the file.
	 * @return the number of data bytes.
	 * @throws FileException at the first invalid record.
	 */
	private static int checkIntelHex(List<String> lines) throws FileException {
		int dataBytes = 0;
		boolean end = false;
		for(int number = 1; number <= lines.size(); number++) {
			String line = lines.get(number - 1).trim();
			if(line.isEmpty()) continue;
			if(end || !line.matches(":([0-9A-Fa-f]{2}){5,}")) throw new FileException("Invalid Intel HEX record at line " + number);
			int sum = 0, length = Integer.parseInt(line.substring(1, 3), 16), type = Integer.parseInt(line.substring(7, 9), 16);
			for(int at = 1; at < line.length(); at += 2) sum += Integer.parseInt(line.substring(at, at + 2), 16);
			if(line.length() != 11 + 2 * length || type > 5) throw new FileException("Invalid Intel HEX record at line " + number);
			if((sum & 0xFF) != 0) throw new FileException("Wrong checksum at line " + number);
			if(type == 0) dataBytes += length;
			end = type == 1;
		}
		if(!end) throw new FileException("Intel HEX file without end-of-file record");
		return dataBytes;
	}
}

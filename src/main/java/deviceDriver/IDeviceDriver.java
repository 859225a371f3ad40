package deviceDriver;

import dataManager.ComplexReading;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Interface definition that has to be defined for all driver implementations, the methods in the class should be fairly complete
 * but might not fit for absolutely all types of devices.
 */
public interface IDeviceDriver {
	//==========================================================================
	//Impedance analyzer functions/methods
	/**
	 * Returns the maximum frequency supported by the driver, in Hertz.
	 * @return the max supported frequency.
	 */
	public long maxSupportedFrequency();
	
	/**
	 * Returns the minimum frequency supported by the driver, in Hertz.
	 * @return the min supported frequency.
	 */
	public long minSupportedFrequency();
	
	/**
	 * Returns the minimum sample rate supported by the driver (when converting from Analog to Digital), in bits per second.
	 * @return the minimum sample rate supported.
	 */
	public int getMinSampleRate();
	
	/**
	 * Returns the maximum sample rate supported by the driver (when converting from Analog to Digital), in bits per second.
	 * @return the maximum supported sample rate;
	 */
	public int getMaxSampleRate();
	
	/**
	 * Returns how many ports there are on the board that has an internal generator that can be controlled by the driver.
	 * @return the number of ports it can control.
	 */
	public int getGeneratorBoardPorts();
	
	/**
	 * Get the number of ports there are on the board, both generator and non-generator board. Only ports that are
	 * connected to the impedance measuring interface are counted, whereas ports only used for connecting devices are excluded.
	 * Eg: The Arduino on-board has a limited number of ports, we only want to mark those as ON and not the USB port, even though 
	 * said USB port can be used in the current sweep.
	 * @return int count of network nodes on the board + 1 for the lifebeat process (represented as a node too).
	 */
	public int getBoardPorts();
	
	/**
	 * Get the current sweep percentage in decimal form (float like 0.0 to 1.0). Always defined to work from 0.0 (0%) to
	 * 1.0 (100%).
	 */
	public double getSweepPercentage();
	
	/**
	 * Gets the current sweep output, including all the sampled values. The output array is one for each board port, the first
	 * being the global array.
	 * @return complexReadings object array that represent the individually registered sample points.
	 */
	public ComplexReading[][] getSweepOutput();
	
	/**
	 * Interrupt the current running sweep operation, request it to interrupt the current execution or stop it from
	 * being executed (if it hasn't been executed already).<br> <strong>Async operation</strong>: This will only signal
	 * the sweep to be interrupted, may not be possible or might take a while until the sweep actually stops.<br>
	 * If no sweep is ongoing this won't have any effect.
	 */
	public void cancelSweep();
	
	/**
	 * Runs a sweep and records values from it.
	 * @param sampleRate sample rate, bits per second.
	 * @param minFreq min sweep frequency, Hertz.
	 * @param maxFreq max sweep frequency, Hertz.
	 * @param steps amount of steps to sweep for.
	 * @param loops amount of loops in the sweep to perform.
	 */
	public void runSweep(int sampleRate, long minFreq, long maxFreq, int steps, int loops);

	/**
	 * Control the frequency/pulse-width generator, it sets the end points of the sweep, AKA minimum frequency
	 * and maximum frequency (same as the oscilloscope function). It also sets the amplitude and phase for the current
	 * board signal generator.
	 * @param minFreq sweep's lower frequency in Hz
	 * @param maxFreq sweep's upper frequency in Hz
	 * @param amplitude pulse amplitude (duty cycle peek-to-peek volts, 0.0 to 5.0).
	 * @param duty duty cycle (0.0 to 1.0)
	 * @param phase (offset degree, 0 to 360 (or 1.0))
	 * @throws IOException if there are any connection/communication/write/read problems.
	 */
	public void startGenerator(long minFreq, long maxFreq, double amplitude, double duty, double phase) throws IOException;
	
	/**
	 * Stop the generator, if it is on. If it isn't this shouldn't to anything, this should also unlock the generator so
	 * that it can be controlled again.
	 * @throws IOException if there are any connection/communication/write/read problems.
	 */
	public void stopGenerator() throws IOException;

	/**
	 * Get the firmware version that the current board is currently running, if it is throw an exception.<br>
	 * This is used to check if the current device is a device that has been provisioned with an adequate firmware.
	 * @return the version string that the board is currently running (4 component number, "x.x.x.x").
	 * @throws IOException if there are any communication related errors when trying to read/write the board.
	 */
	public String getFirmwareVersion() throws IOException;

	/**
	 * Get the battery voltage, if the device has a battery attached.<br>
	 * This should return 0.0 if the main power supply is not
	 * a battery, but external or set manually.
	 * @return the battery voltage in Volts.
	 * @throws IOException if there are any communication related errors when trying to read/write the board.
	 */
	public double getBatteryVoltage() throws IOException;
	
	/**
	 * Reset the currently connected board.
	 * @throws IOException if there are any connection/communication/write/read problems.
	 */
	public void resetBoard() throws IOException;
	//==========================================================================

	//==========================================================================
	//Firmware updater functions/methods
	/**
	 * Connect to the board, use this whenever you need to reconnect if disconnected, otherwise it is called by the 
	 * {@link deviceManager.DeviceManager DeviceManager}. <br>
	 * This should only work for boards that are detected by the current driver, instances of the same driver
	 * are connected through their identifier. 
	 * @param connectionAddress the board address (URL) to be connected to.
	 * @throws IOException if an error occurs during connection.
	 * @throws IllegalArgumentException if the address passed is null or an invalid connection address.
	 */
	public void boardConnect(String connectionAddress) throws IOException, IllegalArgumentException;
	
	/**
	 * Gets the current device's port description, AKA where it is connected to.<br>
	 * This method should only be called after {@link #boardConnect(String connectionAddress) boardConnect} is called once successfully,
	 * else the result is undefined. <br>
	 * This method should also always return the same output, an early return design is in place to prevent unnecessary calls
	 * down the stack of the method that gathers information of the port description.
	 * @return the port description this device is connected to.
	 */
	public String getBoardPortDescription();
	
	/**
	 * Gets the default wireless board's port configuration, this is in SOCK_DGRAM format. Should only return a valid value if
	 * this driver is intended to connect to wireless boards, throwing an UnsupportedOperationException in case the board is
	 * not wireless.
	 * @return the short port number, in native endianness.
	 * @throws UnsupportedOperationException if the board is not wireless.
	 */
	public short getDefaultWirelessPort();

	/**
	 * Whether this device supports firmware updating.<br>
	 * This function returns true if the board supports reprogramming via a bootloader, or false otherwise.
	 * The firmware updater program/GUI will request permission to perform the update, before doing it.
	 * @return true if it supports firmware updates, false if it doesn't.
	 */
	public boolean firmwareUpdateSupported();
	
	/**
	 * Call this to put the board into bootloader mode, usually required before the update process can be performed,
	 * when the board is disconnected and is put in bootloader this method should automatically try reconnecting when
	 * the new IP address/serial port is assigned to the board. <br>
	 * If it is not possible to switch into bootloader mode (or the current board doesn't support firmware updates) 
	 * an UnsupportedOperationException is thrown.
	 * @throws UnsupportedOperationException if the board does not support putting into bootloader mode automatically, or
	 * is not possible via software.
	 * @throws IOException if any communication error occurs.
	 */
	public void bootloaderConnection() throws IOException;
	
	/**
	 * Use this to disconnect from a board in bootloader mode.<br>
	 * This method is not actually required to work, some boards automatically exit bootloader mode once they have been
	 * written to, but in case for some reason that doesn't work or the user decides for some reason to exit bootloader mode
	 * this should be called.<br>
	 * This shouldn't do anything in case the board hasn't entered bootloader mode already.
	 * @throws IOException if any communication error occurs.
	 */
	public void bootloaderDisconnect() throws IOException;
	
	/**
	 * Call this to write the new contents of the board's program/firmware, <strong>must</strong> be called when the board
	 * is in bootloader mode.<br>
	 * <br>
	 * <i>Note:</i> When using a driver manager implemented in the deviceManager package, this runs <strong>in a separated thread</strong>
	 * and <strong>blocks</strong> it, until it's done updating.
	 * @param updateFile file which contains the contents to write to the firmware.
	 * @param updaterLog the system wide logger to be used, this logger <i>should</i> already be configured with the
	 * correct handlers to display information.
	 */
	public void uploadFirmware(File updateFile, Logger updaterLog);
	
	/**
	 * Get the current status of the firmware upload operation, be it if it has finished or in which clock tick it is.<br>
	 * Must return a value between 0 and 1, this being in percentage if it has started, or -1 if it's idle/not started yet.
	 * Shouldn't throw an exception if the firmware updater has not initialized or other conditions like those.
	 * @return the firmware upload completion percentage in decimal form, or -1 if an upload process isn't running.
	 */
	public double getFirmwareUploadStatus();
	//==========================================================================
	
	/**
	 * Call this to disconnect from a board.<br>
	 * This method is used by the device manager to disconnect the board. <br>
	 * If the specified board is not connected, this method is expected to do nothing, eg:
	 * If the {@link java.net.Inet4Address Inet4Address} address points to a different board.
	 * @throws IOException if an error occurs during connection.
	 */
	public void boardDisconnect() throws IOException;
}

package deviceDriver;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This class represents a generic network scanner, its purpose is TCP-based IP scanning, so it able to scan
 * a given network and return the IP addresses found on a specified port (can be changed).<br>
 * <br>
 * This class assumes a few things in order to work:<br>
 * - It assumes that it's passed a valid network interface that has <strong>an IP address configured</strong>,
 * otherwise the operation will <strong>fail</strong>.<br>
 * - The specified IP addresses to scan aren't <strong>IPv6</strong>, only IPv4 is meant to be scanned.<br>
 * <br>
 * The network interface used can be determined using {@link #getDefaultNetworkInterface getDefaultNetworkInterface()}.
 * It should be called in the application's initialization function so that a default network interface can be determined.
 */
public class NetworkScanner {
	/**
	 * Check command defined for network devices to check in the board, however we are only interested in
	 * getting a reply, not necessarily a good one as that signifies it is alive, since there is no way to UDP ping
	 * or generate socket errors we have to see if we timed out or we received a reply to determine if the device
	 * exists or not.
	 */
	private static final String checkCommand = "\r9\r";
	/**
	 * Scan timeout in milliseconds.
	 */
	private static int scanTimeout = 5;
	/**
	 * Communication scan port, used for checking if a board exists.
	 */
	private static int commPort = 8881;
	/**
	 * Results of the scan, filled while the scan runs, null when no scan is running or its result was already taken.
	 */
	private static ArrayList<InetAddress> scanResult = null;
	/**
	 * Scan thread, currently running, it needs to be kept so that we can cancel the operation if needed.
	 */
	private static Thread scanThread = null;
	/**
	 * Current scan progress, 1.0 full complete, 0.0 scan started, 0.99 almost finished.<br>
	 * Negative values signify a lack of scan results or an operation failed/wasn't performed yet.
	 */
	private static volatile double currentProgress = -1d;
	
	/**
	 * Scans the network for IP addresses, with the currently configured timeout.<br>
	 * After the scan is completed, it stores the scan result in the class, so that it can be later retrieved by
	 * using {@link #getScanResult getScanResult}.<br>
	 * Returns nothing, operates asynchronously from the rest of the programs flow.
	 * @param interf the network interface to use for the scan, should be getting from the
	 * {@link #getDefaultNetworkInterface getDefaultNetworkInterface()} method, unless you specify your own.
	 * @throws SocketException if no valid IP address is found on the specified interface.
	 * @throws IllegalArgumentException if the passed interface is <code>null</code>.
	 */
	public static void startNetworkScan(NetworkInterface interf) throws SocketException {
		if(interf == null) throw new IllegalArgumentException("Passed network interface is null.");
		
		InterfaceAddress interfaceIP = getMainIPAddress(interf);
		if(interfaceIP == null) throw new SocketException("No valid IP address found on specified interface.");
		// Network ID and broadcast are computed before the thread starts, so an interface without
		// a usable address fails here in the caller rather than inside the scan thread.
		byte[] netID = getNETID(interfaceIP), broadcast = getBroadcast(interfaceIP);
		
		cancelScan(); //a scan still running is stopped first, so it can't touch this scan's result or progress
		//Initialize values
		currentProgress = 0d; //0%, not started yet
		// A fresh list per scan; a list handed out earlier by getScanResult is not touched by this
		// scan.
		scanResult = new ArrayList<InetAddress>();
		
		scanThread = new Thread(() -> {
			byte[] currentIP = netID.clone();
			int totalIPAmount = 0;
			// This first pass only counts hosts, for the progress denominator. Network and
			// broadcast addresses are excluded, e.g. a /24 gives 254 addresses, and a /32, whose
			// network address is its broadcast, none.
			if(!_ipEquals(currentIP, broadcast)) _incrementValue(currentIP); //skip the 0 value for network addresses
			while(!_ipEquals(currentIP, broadcast)) {
				totalIPAmount++;
				_incrementValue(currentIP);
			}
			int currentIPIterated = 0;
			
			currentIP = netID.clone();
			if(!_ipEquals(currentIP, broadcast)) _incrementValue(currentIP); //skip the network address again
			while(!_ipEquals(currentIP, broadcast)){
				// Interruption is checked once per address, so a cancel takes effect only after
				// the current probe finishes. A cancelled scan leaves no result and progress at
				// -1.
				if(Thread.currentThread().isInterrupted()) {
					currentProgress = -1d;
					scanResult = null;
					return; //thread stop request, destroy progress, return from this, no result
				}
				
				// Scaled to 0.99 so only the final assignment reaches 1.0, which getScanResult
				// uses to recognise a finished scan. E.g. 127 of 254 probed gives about 0.495.
				currentProgress = ((double) currentIPIterated / totalIPAmount) * 0.99;
				currentIPIterated++;
				InetAddress currentAddress;
				try {
					currentAddress = InetAddress.getByAddress(currentIP);
				} catch (UnknownHostException badIPErr) {
					//in theory this would never happen, but better safe than sorry.
					_incrementValue(currentIP); //skip it
					// The address was already advanced in the catch; continuing without that would
					// retry the same address forever.
					continue; //just skip the actual connection attempt, this is an invalid IP
				}
				// Each probe opens and closes its own socket; a refused or timed-out connection
				// lands in the IOException catch and the address is not recorded.
				try(Socket socket = new Socket()) { //ignore all IO related errors, we assume the error is because there is no answer from that address
					//give it scanTimeout, so set that as the timeout
					socket.connect(new InetSocketAddress(currentAddress, commPort), scanTimeout);
					socket.getOutputStream().write(checkCommand.getBytes());//we want to perform a write to check if there is an answer
					
					// After the connect, waits up to scanTimeout again for reply bytes, so one
					// probe can take about twice the timeout. E.g. 5 ms is 5,000,000 ns.
					long operationStart = System.nanoTime();
					while(System.nanoTime() - operationStart < (scanTimeout * 1000000) && socket.getInputStream().available() == 0) {}
					//we just want to know if it exists, not exactly know the actual reply
					if(socket.getInputStream().available() >= 0) synchronized(NetworkScanner.class) {scanResult.add(currentAddress);} //connection succeeded, add it to the list of devices
				} catch (IOException ignore) {/*nothing should be done here, like mentioned before, if a timeout was triggered we don't care
				for now we are just scanning if a board exists, we don't actually care if it has a good reply or not.*/}
				// The broadcast address ends the loop before it is probed.
				_incrementValue(currentIP);
			}
			currentProgress = 1d; //all done
		});
		// Returns at once; poll getScanProgress and getScanResult for the outcome.
		scanThread.start(); //start scan
	}
	/**
	 * Gets the current scan progress, if a scan is under progress.
	 * @return the current progress percentage in decimal form (0 to 1), if an error code (negative value, <0) an error
	 * has ocurred (not started, no scan yet, etc...).
	 */
	public static double getScanProgress() {
		return currentProgress;
	}
	
	/**
	 * Gets the current scan timeout.
	 * @return current scan timeout in milliseconds.
	 */
	public static int getScanTimeout() {
		return scanTimeout;
	}
	
	/**
	 * Gets the port currently configured for scanning IP addresses.
	 * @return the scan port as a number.
	 */
	public static int getScanPort() {
		return commPort;
	}
	
	/**
	 * Sets the port to be used for scanning for IP addresses, make sure to configure one that has the correct services
	 * provisioned on it.
	 * @param port the port number to be used.
	 * @throws IllegalArgumentException if the passed value is not within [0, 65535].
	 */
	public static void setScanPort(int port) {
		if(port < 0) throw new IllegalArgumentException("Port parameter passed is negative.");
		if(port > 65535) throw new IllegalArgumentException("Port parameter passed is greater than the maximum allowed value (65535).");
		commPort = port;
	}
	
	/**
	 * Set the scan timeout to be used while scanning for IP addresses, do note that the addresses are scanned one after
	 * another, so the scan may wait up to <code>total_IP_count * scanTimeout</code> time, choose a value you can afford to wait.
	 * @param newTimeout the new timeout value, in milliseconds, limited to a range of 1ms to 1s.
	 * @throws IllegalArgumentException if the passed value is not within bounds (1, 1000).
	 */
	public static void setScanTimeout(int newTimeout) throws IllegalArgumentException {
		// The 1000 ms cap also keeps scanTimeout * 1000000 nanoseconds within int range in the
		// scan loop.
		if(newTimeout <= 0 || newTimeout > 1000) throw new IllegalArgumentException("Invalid timeout specified, must be contained between 1 and 1000ms.");
		scanTimeout = newTimeout;
	}
	
	/**
	 * Gets the most recent scan result. While a scan is still running this returns a copy of the addresses found so far, and
	 * <code>null</code> if no scan has been performed yet or the result was already taken.<br>
	 * <strong>Once the scan has finished, this also deletes the result from the field</strong>, meaning that the final
	 * result can only be accessed once, think of this as a one-time extraction of the result.
	 * @return an {@link ArrayList} of the detected IP addresses, or <code>null</code> if there is no result.
	 */
	public static synchronized ArrayList<InetAddress> getScanResult() {
		// Before completion this returns a copy of the list the scan thread is still filling. It
		// returns null when no scan has run or the last result was already taken (progress -1).
		ArrayList<InetAddress> foundSoFar = scanResult;
		if(currentProgress < 1d) return foundSoFar == null ? null : new ArrayList<InetAddress>(foundSoFar);
		
		//if the scan has finished, we also return the result, and then we provide a way to provide the scan to be done again.
		//and also more importantly input-safety (so that a different scan result can be input later on).
		currentProgress = -1d; //destroy the progress, signaling that it is "invalid"
		// Progress is reset before the list is taken, so a second call returns null.
		ArrayList<InetAddress> savedResult = scanResult;
		scanResult = null;
		
		return savedResult;
	}
	/**
	 * Cancels the current scan, interrupting the scan thread if it is still running, and waits for it to stop.
	 * Does nothing if no scan has been started.
	 */
	public static void cancelScan() {
		// Joining a thread that already finished returns at once; cancelling after completion
		// leaves the result in place.
		if(scanThread != null && scanThread.isAlive()) scanThread.interrupt();
		if(scanThread == null) return; //no scan has ever been started
		try {
			scanThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt(); //keep the interrupt status of the calling thread
		}
	}
	
	/**
	 * Gets the default network interface used when an external connection is required.
	 * @return the default network interface, or null if one cannot be determined.
	 */
	public static NetworkInterface getDefaultNetworkInterface() {
		//Instead of retrieving the default interface configured by the OS, check which one has
		//the same network ID as the default gateway does, that's what the OS uses to connect to the internet. So it's
		//much more realistic to get the default interface
		InetAddress defaultGateway = null;
		try {
			defaultGateway = DefaultGateway.getDefaultGateway();
		} catch (IOException invalidRoutingInfo) {
			return null; //OS error or failed to get the default gateway
		}
		
		if(defaultGateway == null) return null; //the OS reported that there is no default gateway
		
		ArrayList<NetworkInterface> networkInterfaces = null;
		try {
			networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		} catch (SocketException osInterfacesError) {
			return null; //no network interface at all or similar
		}
		
		// The first interface in enumeration order whose network ID matches the gateway's wins.
		for(NetworkInterface current : networkInterfaces) //parse the interface until a match is found with the default gateway
			//we want to check that they are in the same subnet, so that communication can be ensured
			if(isSameFamily(current, defaultGateway)) return current;
		return null;
	}
	
	/**
	 * This method checks if the specified networkInterface and gateway IP are in the same network.
	 * To be exact it checks if their network IDs match.
	 * @param search the interface to search for.
	 * @param check the gateway IP to compare with.
	 * @return whether or not the gateway is in the same network as the interface.
	 */
	public static boolean isSameFamily(NetworkInterface search, InetAddress check) {
		InterfaceAddress mainAddress = getMainIPAddress(search);
		if(mainAddress == null) return false; //this interface doesn't have any IP address to compare against.
		
		byte[] interfaceAddress = getNETID(mainAddress);
		// The gateway is masked with the interface's prefix length, so both sides use the same
		// mask.
		byte[] checkAddress = getNETID(check.getAddress(), mainAddress.getNetworkPrefixLength());
		
		// Arrays of different lengths never match, so an IPv4 gateway never matches an interface
		// whose main address is IPv6.
		return _ipEquals(interfaceAddress, checkAddress);
	}
	
	//region auxiliar functions
	/**
	 * Internal use function, increments the IP stored in the byte array by one.
	 * @param input the byte array with the IP to increment.
	 */
	private static void _incrementValue(byte[] input) {
		_incrementByte(input, input.length-1);
	}

	/**
	 * Assuming this is like real int32_t values, this increments a bytes starting value
	 * recursively if overflow happens.
	 * @param input input byte array to sum
	 * @param index index of the byte array to look at for summation
	 */
	private static void _incrementByte(byte[] input, int index) {
		if(index < 0) return; //can't go under that, just return
		if(input[index] != -1) {
			//there is no overflow, just add 1 and return directly, we don't care about the rest here
			input[index]++;
		}
		else {
			//overflow, set value to 0 and go on to check head
			input[index] = 0;
			if(index > 0) _incrementByte(input, index - 1);
		}
	}
	
	/**
	 * Comparator that check if both byte arrays are equal.
	 * @param ip1 first array, to check.
	 * @param ip2 second array, to check.
	 * @return if the passed byte arrays represent the same value or not.
	 */
	private static boolean _ipEquals(byte[] ip1, byte[] ip2) {
		if(ip1.length != ip2.length) return false; //different value
		
		for(int currentElement = 0; currentElement < ip1.length; currentElement++)
			if(ip1[currentElement] != ip2[currentElement]) return false;
		return true;
	}
	
	/**
	 * Get the active IP address for the given network interface, should return an InterfaceAddress with a non
	 * loopback, non link-local IP.
	 * @param interf the network interface to check and return the correct network address.
	 * @return the InterfaceAddress matching the correct description, or null if not a single one could be determined.
	 */
	public static InterfaceAddress getMainIPAddress(NetworkInterface interf) {
		// Returns the first qualifying IPv4 address in the interface's list, the only kind the scan walks.
		for(InterfaceAddress currentAddress : interf.getInterfaceAddresses()) {
			if(currentAddress.getAddress() instanceof Inet4Address && !currentAddress.getAddress().isLoopbackAddress() && !currentAddress.getAddress().isLinkLocalAddress())
				return currentAddress;
		}
		return null;
	}
	
	/**
	 * Return a byte array that contains the network ID of the interface address, such
	 * that we can then iterate through it and get all the leases in the subnet.<br>
	 * Following the CIDR value:<br>
	 * - Bits inside the network prefix remain untouched.<br>
	 * - Bits after the network prefix are set to 0. <br>
	 *  @param input InterfaceAddress with the correct data we want to normalize
	 *  @return byte[] network ID
	 */
	private static byte[] getNETID(InterfaceAddress input) {
		return getNETID(input.getAddress().getAddress(), input.getNetworkPrefixLength());
	}
	
	/**
	 * Internal use function.
	 * @param rawInput input byte array with the values to process
	 * @param CIDR CIDR to apply
	 * @return cloned modified byte array
	 */
	private static byte[] getNETID(byte[] rawInput, int CIDR) {
		// Works on a copy so the caller's array is left unchanged.
		byte[] netid = rawInput.clone();
		
		for(int currentByte = 0; currentByte < netid.length; currentByte++) {
			if(CIDR < 8) { //this byte contains host bits
				if(CIDR > 0) netid[currentByte] &= ~((int) Math.pow(2, 8 - CIDR) - 1); //clear the trailing host bits after the CIDR point
				else netid[currentByte] = 0; //set all bits here to 0
			}
			// Once negative, every later byte falls into the zeroing branch.
			CIDR -= 8; //advance CIDR counter
		}
		
		return netid;
	}
	
	/**
	 * Returns a byte array with the broadcast address of the given interface address, all the host bits set to 1.
	 * @param input the InterfaceAddress to extract the broadcast address from.
	 * @return byte[] broadcast address
	 */
	private static byte[] getBroadcast(InterfaceAddress input) {
		byte[] rawInput = input.getAddress().getAddress();
		int CIDR = input.getNetworkPrefixLength();
		byte[] bcast = rawInput.clone();
		
		for(int currentByte = 0; currentByte < bcast.length; currentByte++) {
			if(CIDR < 8) { //this byte will get the broadcast bits set
				if(CIDR > 0) bcast[currentByte] |= ((int) Math.pow(2, 8 - CIDR) - 1);
				else bcast[currentByte] = -1; //whole byte is high
				//due to signedness in the byte type a byte with every bit high is represented as -1, not 0xFF,
				//so by giving it -1 we make sure that every bit is high
			}
			CIDR -= 8; //advance CIDR counter
		}
		
		return bcast;
	}
	//endregion
}

/*
 * Finds the IPv4 default gateway by reading the kernel's routing table file. It returns the
 * gateway of the first route whose destination is all zero, and works only where that file exists.
 */
package deviceDriver;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Reads the default gateway configured by the operating system from its routing table, so that
 * {@link NetworkScanner#getDefaultNetworkInterface()} can pick the interface in the gateway's network.
 */
public class DefaultGateway {
	/**
	 * The Linux kernel's IPv4 routing table, one route per line after a header line.
	 */
	private static final String routeTablePath = "/proc/net/route";
	
	/**
	 * Gets the OS's default gateway, that is the gateway of the route with destination 0.0.0.0 in the routing table.
	 * @return the default gateway address, or <code>null</code> if the OS has no default route through a gateway.
	 * @throws IOException if the routing table can't be read (also on systems that don't provide one).
	 */
	public static InetAddress getDefaultGateway() throws IOException {
		List<String> routes = Files.readAllLines(Paths.get(routeTablePath));
		// Starting the sublist at min(1, size) skips the header and still works on an empty file,
		// giving no routes.
		for(String route : routes.subList(Math.min(1, routes.size()), routes.size())) { //skip the header line
			//columns: interface, destination, gateway, ...; addresses are hexadecimal in little-endian order
			String[] columns = route.trim().split("\\s+");
			// Blank or short lines are skipped. A zero destination marks the default route; a zero
			// gateway means the route goes straight out of an interface.
			if(columns.length < 3 || !columns[1].equals("00000000") || columns[2].equals("00000000")) continue;
			// parseLong is used because eight hex digits can exceed the range of int.
			long gateway = Long.parseLong(columns[2], 16); //lowest byte first, e.g. 010200C0 is 192.0.2.1
			// Each cast keeps the low eight bits, so shifting by 0, 8, 16 and 24 turns the
			// little-endian word into the usual byte order.
			return InetAddress.getByAddress(new byte[] {(byte) gateway, (byte) (gateway >> 8), (byte) (gateway >> 16), (byte) (gateway >> 24)});
		}
		return null; //no default route, or one straight through an interface without a gateway
	}
}

/*
 * Checks DefaultGateway.getDefaultGateway and NetworkScanner.getDefaultNetworkInterface against
 * the default route printed by the ip tool. The test runs only on Linux with the ip tool present.
 * It only reads the routing table.
 */
package deviceDriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Checks the default gateway and interface against this machine's routing table as the ip tool reports it. Reads only,
 * no scan is started.
 */
class DefaultGatewayTest {
	/**
	 * The gateway is the one of the default route and the default interface is the one that route goes out of; without a
	 * default gateway both are null.
	 * @throws Exception if the routing table can't be read.
	 */
	@Test
	void gatewayAndInterfaceFollowTheDefaultRoute() throws Exception {
		// /proc/net/route exists only on Linux; elsewhere the test is skipped instead of failing.
		assumeTrue(Files.exists(Paths.get("/proc/net/route")), "Linux routing table only");
		String route;
		try {
			// Only IPv4 default routes are listed, so the expected gateway is an IPv4 address.
			Process ip = new ProcessBuilder("ip", "-4", "route", "show", "default").start();
			route = new String(ip.getInputStream().readAllBytes());
		} catch (IOException noIpTool) {
			// assumeTrue(false) aborts the test as skipped; the return after it only keeps the
			// compiler from seeing route as possibly unset.
			assumeTrue(false, "the ip tool is needed to check against");
			return;
		}
		Matcher gateway = Pattern.compile("default via (\\S+) dev (\\S+)").matcher(route);
		// No "default via" line means no default gateway, and both lookups must then give null.
		if(!gateway.find()) {
			assertNull(DefaultGateway.getDefaultGateway());
			assertNull(NetworkScanner.getDefaultNetworkInterface());
			return;
		}
		assertEquals(InetAddress.getByName(gateway.group(1)), DefaultGateway.getDefaultGateway());
		NetworkInterface defaultInterface = NetworkScanner.getDefaultNetworkInterface();
		assertNotNull(defaultInterface, "no default interface found");
		// The interface is matched by name, the dev field of the route.
		assertEquals(gateway.group(2), defaultInterface.getName());
	}
}

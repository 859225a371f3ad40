package deviceDriver;

import java.io.IOException;
import java.net.InetAddress;

/**
 * SKELETON (issue 5).
 */
public class DefaultGateway {
	public static InetAddress getDefaultGateway() throws IOException { return null; }
}

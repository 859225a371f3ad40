package guiManager;

import java.io.Serializable;

/**
 * Class definition for serializable node address storing, implements the Serializable interface so that it can be stored on file
 * via plain Java.<br>
 *This class defines <strong>2</strong> string vars which are of utter importance, <strong>user-defined</strong> and
 * <strong>system-address</strong> which hold the data the user uses to check out connection information and for technical
 * reasons.
 */
public class DeviceString implements Serializable{
	/**
	 * Changing this value makes previously stored objects fail to deserialize.
	 */
	private static final long serialVersionUID = 1L; //serial version for checking that it is the same file format
	/**
	 * User-defined string, which is written by the user and is defined manually and unique against different nodes, used
	 * to differentiate nodes reported by the network query and connect/disconnect manually.
	 */
	private final String userStr;
	/**
	 * System string, defined by the system or driver, it is to be used in the connection for extra information about the system.
	 * It can be a port, an address, MAC address, or anything that is used in implementation dependant connection.
	 */
	private final String sysStr;
	
	/**
	 * Default constructor for the field.
	 * @param deviceUserStr user-defined string, this is treated as a sort of "nickname" for the specified device.
	 * @param deviceSystemStr system-related string, this one is usually used to store the connection URL.
	 */
	public DeviceString(String deviceUserStr, String deviceSystemStr){
		// Both strings are stored as passed, without null checks, and uniqueness of the user
		// string is not enforced here. The fields are final, so the pair never changes after
		// construction.
		userStr = deviceUserStr;
		sysStr = deviceSystemStr;
	}
	
	/**
	 * Gets defined user string
	 * @return user string
	 */
	public String getUserStr() {
		return userStr;
	}
	
	/**
	 * Gets defined system string
	 * @return system string
	 */
	public String getSysStr() {
		return sysStr;
	}
}

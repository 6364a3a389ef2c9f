package com.welvolin.continuity.common.util.net;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class HostnameUtils {

	private static final Logger log = Logger.getLogger(HostnameUtils.class);	
	
	/**
	 * Attempts to resolve the IP ADDRESS of the hostname provided.
	 * 
	 * @param serverHostName hostname to resolve
	 * @return null if unable to resolve else ipaddress
	 */	
	public static String resolveIPAdress(String serverHostName) {
		String ipAddress = null;
		try {
			// A failed lookup throws UnknownHostException, a subclass of IOException, so it is
			// logged and null is returned.
			InetAddress address = InetAddress.getByName(serverHostName);
			ipAddress = address.getHostAddress();
		} catch (IOException ex) {
			log.error("Unable to resolve ip address for server [" + serverHostName + "]");
		}
		return ipAddress;
	}
	
	/**
	 * This method detects if hostname has an underscore in it which is an invalid HOSTNAME.
	 * 
	 * @param serverHostname hostname
	 * @return true if so false if not	 
	 *  */
	public static boolean hasUnderscoreInHostname(String serverHostname) {
		// Null counts as having no underscore.
		return (serverHostname != null && serverHostname.indexOf("_") != -1);
	}

	/**
	 * If hostname is invalid then it will resolve the IP ADDRESS.
	 * 
	 * @param hostname hostname
	 * @return the resolved ip if the hostname is invalid, otherwise the hostname unchanged 	 
	 *  */
	public static String getHostName(String hostname) {
		// Null names and names without an underscore are returned unchanged. A name with an
		// underscore may come back null if resolution fails.
		String result = hostname;
		if (HostnameUtils.hasUnderscoreInHostname(hostname)) {
			result = HostnameUtils.resolveIPAdress(hostname);
		}
		return result;
	}
	
}

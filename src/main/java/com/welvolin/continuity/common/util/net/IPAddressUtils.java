package com.welvolin.continuity.common.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * IP address helper class
 *
 */
public class IPAddressUtils { 

	/**
	 * Each octet is 0 to 255 with up to three digits, so "010" and "255" match but "256" does not.
	 */
	private static final Pattern VALID_IPV4_PATTERN = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	
	public static final int MAX_IP_ADDRESSES_ALLOWED = 10000;

	/**
	 * Null or empty input passes without error.
	 */
	public static void validateIPV4Address(String ip) {
		if (StringUtils.isEmpty(ip)) {
			return;  /* not applicable...*/
		}
		if (VALID_IPV4_PATTERN.matcher(ip).matches()) {
			return;
		} else {
			throw new InvalidIPAddressException(InvalidIPAddressException.INVALID_FORMAT);
		}
	}

	public static void validateIPV4Range(String ipFrom, String ipTo) {
		validateIPV4Address(ipFrom);
		validateIPV4Address(ipTo);
		// An empty bound counts as 0 here. An empty ipFrom therefore always passes, while an empty
		// ipTo fails whenever ipFrom is non-zero.
		if (toNumeric(ipFrom) > toNumeric(ipTo)) {
			throw new InvalidIPAddressException(InvalidIPAddressException.INVALID_RANGE_ORDER);
		}
	}
	
	public static Long toNumeric(String ip){
		try {
			if (StringUtils.isEmpty(ip)) {
				return 0L;
			} else {
				Scanner sc = new Scanner(ip).useDelimiter("\\."); 
				return (sc.nextLong()<<24)+(sc.nextLong()<<16)+(sc.nextLong()<<8)+(sc.nextLong());
			}
		} catch (NoSuchElementException e) {
			return 0L;
		}
	}

	/**
	 * Resolves all IPV4 addresses in a range
	 * 
	 * Example:
	 * <pre>
	 * Given: fromIp 10.0.0.0 toIp 10.0.0.2
	 * 
	 * Resolves to:
	 * 
	 * 10.0.0.0
	 * 10.0.0.1
	 * 10.0.0.2
	 * </pre>
	 * 
	 * @param fromIp from IP
	 * @param toIp to IP 
	 * @return the resolved IP address range
	 * @throws IllegalArgumentException if unable to resolve any address value from the range provided.
	 */	
	public static List<String> resolveAllAddressesForRange(String fromIp, String toIp)  throws IllegalArgumentException {
		try {
			List<String> out = new ArrayList<String>();
			// Any failure, including an unresolvable name, is rethrown as
			// IllegalArgumentException.
			for (Iterator<byte[]> i = new AddressIterator(InetAddress.getByName(fromIp).getAddress(), InetAddress.getByName(toIp).getAddress()); i.hasNext();) {
				out.add(InetAddress.getByAddress(i.next()).getHostAddress());
			}
			return out;
		} catch (Exception ex) {
			throw new IllegalArgumentException(String.format("Unable to resolve one or more address(es) '%s,%s'", fromIp, toIp), ex);
		}
	}

	/**
	 * Iterate through every address in an IP address range (i.e. lower bound to upper bound)
	 * and if the range has more than the max allowed - raise an exception.
	 * 
	 * @param ipFrom lower bound of range
	 * @param ipTo upper bound of range.
	 */
	public static void validateIPV4RangeElements(String ipFrom, String ipTo) {
		try
		{
			if (StringUtils.isEmpty(ipFrom) || StringUtils.isEmpty(ipTo)) {
				return; /* not applicable...*/
			}
			Iterator<byte[]> i = new AddressIterator(InetAddress.getByName(ipFrom).getAddress(), InetAddress.getByName(ipTo).getAddress());
			int ipCount = 0;
			// The loop stops one past the limit, so huge ranges are not walked in full. 10000
			// addresses pass and 10001 throw.
			while (i.hasNext() && ipCount <= MAX_IP_ADDRESSES_ALLOWED) {
				ipCount++;
				i.next();
			}
			if (ipCount > MAX_IP_ADDRESSES_ALLOWED) {
				throw new InvalidIPAddressException(InvalidIPAddressException.TOO_MANY_IP_ADDRESSES);
			}
		} catch (UnknownHostException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Yields every address from min to max inclusive. Iteration ends only when the current address
	 * equals max exactly.
	 */
	public static class AddressIterator implements Iterator<byte[]> {
		private boolean      pastMax;
		private final byte[] min;
		private final byte[] max;
		
		public AddressIterator(byte[] min, byte[] max) {
			this.max = max;
			this.min = min;
			this.pastMax = false;
		}
		
		@Override
		public boolean hasNext() {
			return !this.pastMax;
		}
		
		@Override
		public byte[] next() {
			// A copy is returned because min, the caller's array, is advanced in place.
			byte[] n = this.min.clone();
			if (Arrays.equals(this.min, this.max)) {
				this.pastMax = true;
			} else {
				inc(this.min);
			}
			return n;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException("No remove");
		}
		
		private void inc ( byte[] ip  ) {
			for (int p = ip.length - 1; p >= 0; p--){
				if (( ip[p] & 255 ) != 255 ){
					ip[p]++;
					break;
				}
				ip[p] = 0;
			}
		}
	}

}

/*
 * Runtime exception that carries a numeric failure reason, which only the int constructor sets;
 * the constants name the codes.
 */
package com.welvolin.continuity.common.util.net;

public class InvalidIPAddressException extends RuntimeException {

	public static final int INVALID_FORMAT = 1;
	public static final int NOT_IN_ALLOWED_RANGES = 2;
	public static final int NOT_THE_SAME_RANGE = 3;
	public static final int INVALID_RANGE_ORDER = 4;
	public static final int TOO_MANY_IP_ADDRESSES = 5;
	
	/**
	 * Stays 0, which matches no constant, when any other constructor is used.
	 */
	private int failureReasonCode;
	
	public InvalidIPAddressException() {
		super();
	}

	public InvalidIPAddressException(String message) {
		super(message);
	}

	public InvalidIPAddressException(int code) {
		super();
		failureReasonCode = code;
	}

	public InvalidIPAddressException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidIPAddressException(Throwable cause) {
		super(cause);
	}

	public int getFailureReasonCode() {
		return failureReasonCode;
	}
}

/*
 * Pairs a message with an INFORMATION or WARNING state; the constructor is private, so instances
 * come only from the two static factories.
 */
package com.welvolin.continuity.common.util.license;

/**
 * Licence message result value object
 */
public class LicenseMessageResult {

	public enum State {
		INFORMATION, WARNING
	}

	private State state;
	private String message;

	private LicenseMessageResult(State state,String message) {
		this.state = state;
		this.message = message;
	}

	public static LicenseMessageResult information(String message) {
		return new LicenseMessageResult(State.INFORMATION,message);
	}

	public static LicenseMessageResult warning(String message) {
		return new LicenseMessageResult(State.WARNING,message);
	}

	public State getState() {
		return state;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * WARNING is the only other state, so false here means a warning.
	 */
	public boolean isInformation() {
		return State.INFORMATION.equals(state);
	}

}

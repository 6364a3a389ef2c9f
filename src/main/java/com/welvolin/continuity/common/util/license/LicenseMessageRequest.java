/*
 * Holds the flags and expiry date that LicenseMessageFormatter evaluates; values are fixed by the
 * constructor and only read through getters.
 */
package com.welvolin.continuity.common.util.license;

import java.util.Date;

/**
 * The license message state information to evaluate
 */
public class LicenseMessageRequest {

	private boolean isLicenseConfigured;
	/**
	 * May be null, which the formatter reports as not licensed.
	 */
	private Date expiryDate;
	private boolean isLicenseStateUnactivated;
	private boolean isTrialLicense;
	private boolean isCommercialLicense;
	
	/**
	 * Four arguments are booleans, so a swapped argument order still compiles; the order is
	 * configured, date, unactivated, trial, commercial.
	 */
	public LicenseMessageRequest(boolean isLicenseConfigured, Date expiryDate, boolean isLicenseStateUnactivated, boolean isTrialLicense,  boolean isCommercialLicense) {
		this.expiryDate = expiryDate;
		this.isLicenseStateUnactivated = isLicenseStateUnactivated;
		this.isTrialLicense = isTrialLicense;
		this.isCommercialLicense = isCommercialLicense;
		this.isLicenseConfigured = isLicenseConfigured;
	}

	public Date getExpiryDate() {
		return this.expiryDate;
	}
	
	public boolean isLicenseStateUnactivated() {
		return isLicenseStateUnactivated;
	}
	
	public boolean isTrialLicense() {
		return isTrialLicense;
	}

	public boolean isCommercialLicense() {
		return isCommercialLicense;
	}
	
	public boolean isLicenseConfigured() {
		return isLicenseConfigured;
	}

}

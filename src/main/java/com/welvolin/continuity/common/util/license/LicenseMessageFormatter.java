/*
 * Turns a LicenseMessageRequest into a LicenseMessageResult by checking, in order, whether a
 * license is configured, has an expiry date and is activated. It then computes whole days until
 * expiry from the current clock and picks a trial or commercial message. Every value placed into a
 * message passes through bold, which wraps it with the prefix and suffix given at construction.
 * The message templates are looked up once, through ViewUtil, when the class loads.
 */
package com.welvolin.continuity.common.util.license;

import com.welvolin.continuity.common.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Helper class to produce license information based on the passed in detect state and expiry dates
 */
public class LicenseMessageFormatter {

	/**
	 * The first two are used as plain messages; the rest are passed to String.format with exactly
	 * one %s argument.
	 */
	private static final String YOUR_SERVER_HAS_NOT_BEEN_LICENSED = ViewUtil.getMessage("licenseMessageFormatter.your.server.has.not.been.licensed");
	private static final String YOUR_LICENSE_HAS_NOT_BEEN_ACTIVATED = ViewUtil.getMessage("licenseMessageFormatter.your.license.has.not.been.activated");
	private static final String TRIAL_LICENSE_EXPIRES_IN_S_DAYS = ViewUtil.getMessage("licenseMessageFormatter.trial.license.expires.in.s.days");
	private static final String TRIAL_LICENSE_EXPIRED_ON_S = ViewUtil.getMessage("licenseMessageFormatter.trial.license.expired.on.s");
	private static final String LICENSE_EXPIRES_IN_S_DAYS = ViewUtil.getMessage("licenseMessageFormatter.license.expires.in.s.days");
	private static final String LICENSE_EXPIRED_ON_S = ViewUtil.getMessage("licenseMessageFormatter.license.expired.on.s");
	private static final String LICENSE_EXPIRES_ON_S = ViewUtil.getMessage("licenseMessageFormatter.license.expires.on.s");
	private static final String INVALID_LICENSE_TYPE_S = ViewUtil.getMessage("licenseMessageFormatter.invalid.license.type.s");

	/**
	 * Shared by all instances; renders an expiry date as a two-digit day, the full month name and
	 * a four-digit year.
	 */
	private static SimpleDateFormat sfd = new SimpleDateFormat("dd MMMMMMMMM yyyy");

	/**
	 * Text placed before and after each highlighted value; both are empty with the no-argument
	 * constructor.
	 */
	private String prefix;
	private String suffix;

	/**
	 * Construct a msg with no bold prefix/suffix 
	 */
	public LicenseMessageFormatter() {
		this("","");
	}

	public LicenseMessageFormatter(final String prefix,final String suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
	}
	
	/**
	 * Create the major state diagnostic message to display to the user.
	 * 
	 * @param data to process in order to create the necessary state information message.
	 * @return license message value object
	 */
	public LicenseMessageResult formatLicenseExpiryDisplayMessage(LicenseMessageRequest data) {
	
		// An unconfigured license and a missing expiry date yield the same warning.
		if (!data.isLicenseConfigured()) {
			return LicenseMessageResult.warning(YOUR_SERVER_HAS_NOT_BEEN_LICENSED);
		}
		
		// This null check must stay ahead of the date arithmetic below, which dereferences
		// getExpiryDate().
		if (data.getExpiryDate() == null) {
			return LicenseMessageResult.warning(YOUR_SERVER_HAS_NOT_BEEN_LICENSED);
		}
		
		// Activation is checked only once a date exists, so an unactivated license with no date
		// still reports not licensed.
		if (data.isLicenseStateUnactivated()) {
			return LicenseMessageResult.warning(YOUR_LICENSE_HAS_NOT_BEEN_ACTIVATED);
		}
		
		Calendar now = Calendar.getInstance();
	    long d1 = now.getTimeInMillis();
        long d2 = data.getExpiryDate().getTime();
        // Integer division truncates toward zero: an expiry 36 hours away gives 1, 20 hours away
        // gives 0, and an expiry under a day ago also gives 0, so both of the last two count as
        // expired below.
        long diffDays = (d2 - d1) / (1000L * 60 * 60 * 24);
    
        // If both type flags are set, the trial branch wins.
        if (data.isTrialLicense()) {
        	String message = "";
        	if (diffDays > 0) {
        		message = String.format(TRIAL_LICENSE_EXPIRES_IN_S_DAYS, bold(diffDays));
        	} else {
        		message = String.format(TRIAL_LICENSE_EXPIRED_ON_S, bold(data.getExpiryDate()));
        	}
        	return LicenseMessageResult.warning(message);        	
        } else if (data.isCommercialLicense()) {
        	// Above 30 days gives information with the date, 1 to 30 a warning with the count, and
        	// 0 or less a warning with the date; for example 31 gives information and 30 a
        	// warning.
        	if (diffDays > 30) {
        		return LicenseMessageResult.information(String.format(LICENSE_EXPIRES_ON_S, bold(data.getExpiryDate())));
        	} if (diffDays <= 30 && diffDays > 0) {
        	    return LicenseMessageResult.warning(String.format(LICENSE_EXPIRES_IN_S_DAYS, bold(diffDays)));
        	} else {
        		return LicenseMessageResult.warning(String.format(LICENSE_EXPIRED_ON_S, bold(data.getExpiryDate())));
        	}
        } else {
        	// Reached only when neither type flag is set, so the trial test is false here and the
        	// message always names the commercial type.
        	throw new RuntimeException(String.format(INVALID_LICENSE_TYPE_S, data.isTrialLicense() ? ViewUtil.getMessage("licenseMessageFormatter.trial") : ViewUtil.getMessage("licenseMessageFormatter.commercial")));
        }
     
	}
	
	/**
	 * With prefix "[" and suffix "]", a count of 5 becomes "[5]".
	 */
	public String bold(long amountInDays) {
		return prefix(String.valueOf(amountInDays));
	}

	public String bold(Date date) {
		return prefix(sfd.format(date));
	}

	/**
	 * Wraps the text with both the prefix and the suffix.
	 */
	private String prefix(String text) {
		return String.format("%s%s%s",prefix,text,suffix);
	}

}

/*
 * Runs a handful of the library's static helpers in one pass and prints each result. It checks and
 * then expands an IPv4 range, turns a password into its stored form and back, lists the secure
 * connection options, and formats a licence expiry message for a date about twenty days ahead.
 */
import com.welvolin.continuity.common.email.SecureConnectionOption;
import com.welvolin.continuity.common.util.license.LicenseMessageFormatter;
import com.welvolin.continuity.common.util.license.LicenseMessageRequest;
import com.welvolin.continuity.common.util.net.IPAddressUtils;
import com.welvolin.continuity.common.util.security.SecurityUtil;

import java.util.Date;

/**
 * Calls a few of the library's helpers as a caller would and prints what they give.
 */
public class Example {

    public static void main(String[] args) {
        // The check gives no value that is used here, so a bad or reversed range shows up only as
        // a thrown exception.
        IPAddressUtils.validateIPV4Range("10.0.0.254", "10.0.1.1");
        System.out.println("Addresses from 10.0.0.254 to 10.0.1.1: "
                + IPAddressUtils.resolveAllAddressesForRange("10.0.0.254", "10.0.1.1"));

        String stored = SecurityUtil.encryptPassword("s3cret");
        System.out.println("Stored password: " + stored + " -> " + SecurityUtil.decryptPassword(stored));

        for (SecureConnectionOption option : SecureConnectionOption.getSecureConnectionOptions()) {
            System.out.println("Secure connection option: " + option.getName());
        }

        // The extra minute past twenty whole days keeps a truncated day count at twenty even
        // though some time passes before formatting.
        Date inTwentyDays = new Date(System.currentTimeMillis() + 20L * 24 * 60 * 60 * 1000 + 60 * 1000);
        // The flags are, in order: configured, not unactivated, not trial, commercial.
        System.out.println(new LicenseMessageFormatter("*", "*").formatLicenseExpiryDisplayMessage(
                new LicenseMessageRequest(true, inTwentyDays, false, false, true)).getMessage());
    }
}

/*
 * Walks a licence expiry formatter through each state, building requests from five flags and
 * checking both the message and whether it counts as information or a warning. Dates are set
 * relative to now, and expected dates are formatted the same way and wrapped in the tags given to
 * the formatter.
 */
package com.welvolin.continuity.common.util.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class LicenseMessageFormatterTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final LicenseMessageFormatter formatter = new LicenseMessageFormatter("<b>", "</b>");

    /** An hour past whole days, so the truncated day count is the given one. */
    private static Date inDays(int days) {
        // DAY is a long, so days * DAY is computed in long and a large day count cannot overflow
        // int.
        return new Date(System.currentTimeMillis() + days * DAY + (days < 0 ? -1 : 1) * 60 * 60 * 1000);
    }

    private static String bold(Date date) {
        // Four or more M's print the month name in full.
        return "<b>" + new SimpleDateFormat("dd MMMMMMMMM yyyy").format(date) + "</b>";
    }

    private LicenseMessageResult format(boolean configured, Date expiry, boolean unactivated, boolean trial,
            boolean commercial) {
        return formatter.formatLicenseExpiryDisplayMessage(
                new LicenseMessageRequest(configured, expiry, unactivated, trial, commercial));
    }

    private static void assertWarning(String message, LicenseMessageResult result) {
        assertFalse(result.isInformation());
        assertEquals(message, result.getMessage());
    }

    @Test
    public void reportsEachLicenceState() {
        String notLicensed = "Your Continuity server has not been licensed. Please contact Welvolin.";
        assertWarning(notLicensed, format(false, inDays(60), false, false, true));
        // A missing expiry date gives the not-licensed text even with the unactivated flag set;
        // with a date present, the next line gets the not-activated text instead.
        assertWarning(notLicensed, format(true, null, true, false, true));
        assertWarning("Your Continuity license has not been activated.", format(true, inDays(60), true, false, true));

        assertWarning("Your trial license expires in <b>10</b> days.", format(true, inDays(10), false, true, false));
        Date past = inDays(-3);
        assertWarning("Your trial license expired on " + bold(past) + ".", format(true, past, false, true, true));

        Date later = inDays(60);
        // Sixty days out is information showing the full date, thirty days out is a warning with a
        // day count, and a past date gives the expired message.
        LicenseMessageResult information = format(true, later, false, false, true);
        assertTrue(information.isInformation());
        assertEquals("Your license expires on " + bold(later) + ".", information.getMessage());
        assertWarning("Your license expires in <b>30</b> days.", format(true, inDays(30), false, false, true));
        assertWarning("Your license expired on " + bold(past) + ".", format(true, past, false, false, true));

        try {
            // A request that is neither trial nor commercial must throw, with the message naming
            // the type.
            format(true, later, false, false, false);
            fail("neither trial nor commercial");
        } catch (RuntimeException e) {
            assertEquals("Invalid license type: commercial.", e.getMessage());
        }
    }
}

/*
 * Checks IPv4 validation and conversion, matching each failure by the reason code on its exception
 * rather than by its message.
 */
package com.welvolin.continuity.common.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class IPAddressUtilsTest {

    /**
     * Fails if the check throws nothing. Any exception other than InvalidIPAddressException is not
     * caught and fails the test as well.
     */
    private static void assertFailure(int reasonCode, Runnable check) {
        try {
            check.run();
            fail("expected reason " + reasonCode);
        } catch (InvalidIPAddressException e) {
            assertEquals(reasonCode, e.getFailureReasonCode());
        }
    }

    @Test
    public void validatesAddressesAndRanges() {
        IPAddressUtils.validateIPV4Address("192.168.10.255");
        // An empty address passes validation instead of failing.
        IPAddressUtils.validateIPV4Address("");
        assertFailure(InvalidIPAddressException.INVALID_FORMAT, () -> IPAddressUtils.validateIPV4Address("192.168.10.256"));
        IPAddressUtils.validateIPV4Range("10.0.0.1", "10.0.0.2");
        assertFailure(InvalidIPAddressException.INVALID_RANGE_ORDER, () -> IPAddressUtils.validateIPV4Range("10.0.1.0", "10.0.0.255"));
        // 10.0.0.0 to 10.0.39.15 is 39 * 256 + 16 = 10000 addresses
        IPAddressUtils.validateIPV4RangeElements("10.0.0.0", "10.0.39.15");
        // One address more gives 10001, which is over the limit.
        assertFailure(InvalidIPAddressException.TOO_MANY_IP_ADDRESSES,
                () -> IPAddressUtils.validateIPV4RangeElements("10.0.0.0", "10.0.39.16"));
    }

    @Test
    public void convertsAndExpandsAddresses() {
        // 192·16777216 + 168·65536 + 10·256 + 255 = 3232238335, which is past the int range, hence
        // a Long.
        assertEquals(Long.valueOf(3232238335L), IPAddressUtils.toNumeric("192.168.10.255"));
        assertEquals(Arrays.asList("10.0.0.254", "10.0.0.255", "10.0.1.0", "10.0.1.1"),
                IPAddressUtils.resolveAllAddressesForRange("10.0.0.254", "10.0.1.1"));
        try {
            // A malformed bound must give an argument error whose message includes the bad text.
            IPAddressUtils.resolveAllAddressesForRange("10.0.0.1", "[10.0.0.x");
            fail("malformed bound");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("[10.0.0.x"));
        }
    }
}

/*
 * Checks HostnameUtils against localhost, host names with and without underscores, and an
 * unresolvable name, for which getHostName is expected to give null.
 */
package com.welvolin.continuity.common.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostnameUtilsTest {

    @Test
    public void resolvesHostNamesWithUnderscores() {
        assertEquals("127.0.0.1", HostnameUtils.resolveIPAdress("localhost"));
        assertTrue(HostnameUtils.hasUnderscoreInHostname("app_server"));
        assertFalse(HostnameUtils.hasUnderscoreInHostname("app-server"));
        assertEquals("app-server", HostnameUtils.getHostName("app-server"));
        // The .invalid top-level domain is reserved and never resolves, so this name reliably
        // exercises the failure path.
        assertNull(HostnameUtils.getHostName("no_such_host.invalid"));
    }
}

/*
 * Pins the option order (none, then TLS, then SSL) and the display name of each. Adding or
 * renaming an option means updating both assertions.
 */
package com.welvolin.continuity.common.email;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SecureConnectionOptionTest {

    @Test
    public void listsTheOptionsInOrderWithTheirNames() {
        assertEquals(Arrays.asList(SecureConnectionOption.NONE, SecureConnectionOption.TLS, SecureConnectionOption.SSL),
                SecureConnectionOption.getSecureConnectionOptions());
        assertEquals("None", SecureConnectionOption.NONE.getName());
        assertEquals("TLS", SecureConnectionOption.TLS.getName());
        assertEquals("SSL", SecureConnectionOption.SSL.getName());
    }
}

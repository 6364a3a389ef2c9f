/*
 * Checks that a message key resolves to the same full text with and without an explicit locale, so
 * the French lookup falls back to the default wording with its parameters filled in.
 */
package com.welvolin.continuity.common;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class ViewUtilTest {

    private static final String NOT_LICENSED = "Your Continuity server has not been licensed. Please contact Welvolin.";

    @Test
    public void substitutesCompanyParametersIntoMessages() {
        assertEquals(NOT_LICENSED, ViewUtil.getMessage("licenseMessageFormatter.your.server.has.not.been.licensed"));
        assertEquals(NOT_LICENSED, ViewUtil.getMessage("licenseMessageFormatter.your.server.has.not.been.licensed",
                Locale.FRENCH, new Object[0]));
    }
}

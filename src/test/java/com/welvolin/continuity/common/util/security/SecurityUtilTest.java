/*
 * Checks the security helpers: random passwords of a given length and alphabet, symmetric
 * encryption under a master key, RSA encryption with keys round-tripped through their encoded
 * forms, and the reversible stored form of a password.
 */
package com.welvolin.continuity.common.util.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class SecurityUtilTest {

    @Test
    public void generatesPasswords() throws Exception {
        SecurityUtil securityUtil = new SecurityUtil();
        // At 200 characters a mixed-case password is all but sure to contain a capital, which the
        // check below relies on.
        assertTrue(securityUtil.generatePassword(200, false).matches("[0-9a-z]{200}"));
        String mixed = securityUtil.generatePassword(200, true);
        assertTrue(mixed.matches("[0-9a-zA-Z]{200}"));
        assertTrue(mixed.matches(".*[A-Z].*"));
    }

    @Test
    public void encryptsWithAMasterKey() throws Exception {
        byte[] encrypted = SecurityUtil.encryptString("sécret", "master");
        // Non-ASCII text must survive the round trip, and the overload with an explicit charset
        // name must do the same.
        assertEquals("sécret", SecurityUtil.decryptString(encrypted, "master"));
        assertEquals("sécret", SecurityUtil.decrypt(SecurityUtil.encrypt("sécret", "master", "ISO-8859-1"), "master", "ISO-8859-1"));
        try {
            // A different master key must be refused with InvalidKeyException instead of yielding
            // garbled text.
            SecurityUtil.decrypt(encrypted, "other");
            fail("a wrong key must be refused");
        } catch (InvalidKeyException e) {
            // expected
        }
    }

    @Test
    public void encryptsWithAnEncodedKeyPair() throws Exception {
        KeyPair keyPair = SecurityUtil.generateKeyPair();
        // Generated pairs must be RSA with a 2048-bit modulus.
        assertEquals(2048, ((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength());
        byte[] message = "message".getBytes(StandardCharsets.UTF_8);

        byte[] encrypted = SecurityUtil.encrypt(message, SecurityUtil.decodeX509(SecurityUtil.encodeX509(keyPair.getPublic())));
        assertArrayEquals(message, SecurityUtil.decrypt(encrypted, SecurityUtil.decodePKS8(SecurityUtil.encodePKS8(keyPair.getPrivate()))));
    }

    @Test
    public void storesPasswords() {
        String stored = SecurityUtil.encryptPassword("p@ssw0rd");
        assertNotEquals("p@ssw0rd", stored);
        assertEquals("p@ssw0rd", SecurityUtil.decryptPassword(stored));
    }
}

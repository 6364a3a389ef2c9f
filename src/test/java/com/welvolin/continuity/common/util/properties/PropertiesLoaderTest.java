/*
 * Checks loading properties from a class-path location or from a stream, and that a location with
 * no file behind it ends in a runtime exception.
 */
package com.welvolin.continuity.common.util.properties;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PropertiesLoaderTest {

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void loadsFromALocationOrAStream() {
        assertEquals("10,20,30", PropertiesLoader.load("classpath:test-colors.properties").getProperty("header"));
        // With true the backslashes come back as typed. With false the text is read as plain
        // properties, so \d loses its backslash and \n becomes a newline.
        assertEquals("C:\\data\\new", PropertiesLoader.load(stream("dir=C:\\data\\new\n"), true).getProperty("dir"));
        assertEquals("C:data\new", PropertiesLoader.load(stream("dir=C:\\data\\new\n"), false).getProperty("dir"));
    }

    @Test(expected = RuntimeException.class)
    public void aMissingLocationFails() {
        PropertiesLoader.load("classpath:no-such.properties");
    }
}

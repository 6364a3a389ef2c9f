/*
 * Checks ContinuityConfiguration through an anonymous subclass whose directories all sit under a
 * JUnit temporary folder. One test expects a -SNAPSHOT suffix to be stripped from the version, the
 * build id to pass through unchanged, and all seven directories to exist once the object is built.
 * The other expects a blank home path to raise IllegalArgumentException.
 */
package com.welvolin.continuity.common.util.spring.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContinuityConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The empty braces make an anonymous subclass, so the test reaches the constructor even if the
     * class is abstract or its constructor is protected.
     */
    private ContinuityConfiguration configuration(String version, String home) {
        String root = folder.getRoot().getPath();
        return new ContinuityConfiguration(version, "42", home, root + "/home/native", root + "/root",
                root + "/home/conf", root + "/root/logs", root + "/root/data", root + "/root/data/derby") {
        };
    }

    @Test
    public void stripsTheSnapshotAndCreatesTheDirectories() {
        ContinuityConfiguration configuration = configuration("1.2.0-SNAPSHOT", folder.getRoot().getPath() + "/home");

        assertEquals("1.2.0", configuration.getVersion());
        assertEquals("42", configuration.getBuildId());
        // isDirectory, not exists, is asserted, so a plain file left at any of these paths fails
        // the test.
        for (File directory : new File[] { configuration.getHomeDirectory(), configuration.getNativeLibrariesDirectory(),
                configuration.getRootDirectory(), configuration.getConfigurationDirectory(),
                configuration.getLogsDirectory(), configuration.getDataDirectory(), configuration.getDatabaseDirectory() }) {
            assertTrue(directory + " created", directory.isDirectory());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void aBlankDirectoryIsRefused() {
        // The other paths are all non-blank, which leaves the home as the only blank input.
        configuration("1.2.0", " ");
    }
}

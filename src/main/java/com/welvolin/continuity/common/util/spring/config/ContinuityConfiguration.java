/*
 * Holds an application's version, build id and a fixed set of directories, all validated and
 * resolved once in the constructor. The class is abstract, so only subclasses can be instantiated.
 * Every argument must contain non-whitespace text. Construction also creates any missing directory
 * on disk, so building an instance writes to the file system. The version is stored without
 * anything after its first "-".
 */
package com.welvolin.continuity.common.util.spring.config;

import com.welvolin.continuity.common.util.FileUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

/**
 * The <code>ContinuityConfiguration</code> holds the version, build id and the application directories.
 */
public abstract class ContinuityConfiguration {

    /**
     * Set only in the constructor and never reassigned, so each getter returns the value fixed at
     * construction.
     */
    private String version;
    private String buildId;
    private File homeDirectory;
    private File nativeLibrariesDirectory;
    private File rootDirectory;
    private File configurationDirectory;
    private File logsDirectory;
    private File dataDirectory;
    private File databaseDirectory;

    /**
     * Constructs the <code>ContinuityConfiguration</code>, creating any of the directories that do not exist yet.
     */
    public ContinuityConfiguration(String version,
                                                String buildId,
                                                String homeDirectory,
                                                String nativeLibrariesDirectory,
                                                String rootDirectory,
                                                String configurationDirectory,
                                                String logsDirectory,
                                                String dataDirectory,
                                                String databaseDirectory) {
        // Assert.hasText throws IllegalArgumentException for null, empty or whitespace-only text;
        // all checks run before any directory is created, so a bad argument leaves the disk
        // untouched.
        Assert.hasText(version, "The version must be specified.");
        Assert.hasText(buildId, "The build id must be specified.");
        Assert.hasText(homeDirectory, "The home directory must be specified.");
        Assert.hasText(nativeLibrariesDirectory, "The native libraries directory must be specified.");
        Assert.hasText(rootDirectory, "The root directory must be specified.");
        Assert.hasText(configurationDirectory, "The configuration directory must be specified.");
        Assert.hasText(logsDirectory, "The logs directory must be specified.");
        Assert.hasText(dataDirectory, "The data directory must be specified.");
        Assert.hasText(databaseDirectory, "The database directory must be specified.");

        // For example "2.1-rc-3" becomes "2.1", while "2.1" is kept unchanged.
        this.version = stripSnapshot(version);
        this.buildId = buildId;
        // Each path is resolved and created on its own; one directory is nested under another only
        // if the given path says so.
        this.homeDirectory = createDirectoryIfNecessary(homeDirectory);
        this.nativeLibrariesDirectory = createDirectoryIfNecessary(nativeLibrariesDirectory);
        this.rootDirectory = createDirectoryIfNecessary(rootDirectory);
        this.configurationDirectory = createDirectoryIfNecessary(configurationDirectory);
        this.logsDirectory = createDirectoryIfNecessary(logsDirectory);
        this.dataDirectory = createDirectoryIfNecessary(dataDirectory);
        this.databaseDirectory = createDirectoryIfNecessary(databaseDirectory);
    }

    public String getVersion() {
        return this.version;
    }

    public String getBuildId() {
        return this.buildId;
    }

    public File getHomeDirectory() {
        return this.homeDirectory;
    }

    public File getNativeLibrariesDirectory() {
        return this.nativeLibrariesDirectory;
    }

    public File getRootDirectory() {
        return this.rootDirectory;
    }

    public File getConfigurationDirectory() {
        return this.configurationDirectory;
    }

    public File getLogsDirectory() {
        return this.logsDirectory;
    }

    public File getDataDirectory() {
        return this.dataDirectory;
    }

    public File getDatabaseDirectory() {
        return this.databaseDirectory;
    }

    /**
     * The varargs parts are combined into one path by FileUtil.makePath; the constructor always
     * passes a single path.
     */
    protected File createDirectoryIfNecessary(String... paths) {
        String directory = FileUtil.makePath(paths);
        File result = new File(directory);
        // An existing directory is returned as it is; mkdirs also creates missing parents, and
        // since its result is not checked, the returned File may name a path that still does not
        // exist.
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    // keeps only the part of the version before the first "-", e.g. drops a "-SNAPSHOT" suffix
    private String stripSnapshot(String version) {
        // If there is no "-", the whole version is returned; a version starting with "-" becomes
        // an empty string.
        return StringUtils.substringBefore(version, "-");
    }

}

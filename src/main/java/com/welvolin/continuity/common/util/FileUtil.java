package com.welvolin.continuity.common.util;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * File and path helpers.
 */
public class FileUtil {

    /**
     * Joins the parts with the file separator, e.g. "a", "b" gives "a/b" on Unix.
     */
    public static String makePath(String... parts) {
        return StringUtils.join(parts, File.separator);
    }

    /**
     * Gives the placeholder for the property name, e.g. "welvolin.home.dir" gives
     * "${welvolin.home.dir}".
     */
    public static String makePlaceholder(String name) {
        return "${" + name + "}";
    }

    /**
     * The client application's data directory: the application's folder within the product
     * suite's folder under the user's home.
     */
    public static String getApplicationDataDirectoryAsString(String productSuite, String applicationName) {
        return makePath(System.getProperty("user.home"), productSuite, applicationName);
    }

    public static String getFilePath(File file) {
        return file.getAbsolutePath();
    }
}

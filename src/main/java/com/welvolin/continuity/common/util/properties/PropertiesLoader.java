package com.welvolin.continuity.common.util.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * A simple wrapper for loading properties from input streams/files taking into account special characters.
 */
public class PropertiesLoader {

    /**
     * Load {@link Properties} from the given resource location using the standard properties format.
     * 
     * @param propertiesFileLocation The properties file location.
     * @return The loaded properties.
     */
    public static Properties load(String propertiesFileLocation) {
        InputStream propertiesInputStream = null;
        try {
            propertiesInputStream = new DefaultResourceLoader().getResource(propertiesFileLocation).getInputStream();
            return load(propertiesInputStream, false);
        } catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        } finally {
            IOUtils.closeQuietly(propertiesInputStream);
        }
    }

    /**
     * Load {@link Properties} from inputStream, optionally keeping special characters in the values as they are.
     * 
     * @param inputStream The properties.
     * @param allowSpecialCharacters A flag indicating whether to allow special characters in the property value.
     * @return The loaded properties.
     */
    public static Properties load(InputStream inputStream, boolean allowSpecialCharacters) {
        try {
            Properties properties;
            if (allowSpecialCharacters) {
                properties = loadUsingScanner(inputStream);
            } else {
                properties = loadUsingProperties(inputStream);
            }
            return properties;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        }
    }

    /**
     * Loads Properties using a Scanner.
     * <p>
     * This is in place because the traditional loadProperties function fails to load properties that contain \ for example.
     */
    private static Properties loadUsingScanner(InputStream propertiesInputStream) {
        Properties properties = new Properties();

        Scanner scanner = new Scanner(propertiesInputStream);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (line.contains("=")) {
                String key = line.substring(0, line.indexOf("="));
                String value = line.substring(line.indexOf("=") + 1);
                properties.put(key, value);
            }
        }

        return properties;
    }

    private static Properties loadUsingProperties(InputStream propertiesInputStream) throws IOException {
        Properties properties = new Properties();
        properties.load(propertiesInputStream);
        return properties;
    }

}

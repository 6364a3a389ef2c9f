/*
 * Merges company.properties and then system.properties from the class path into one set, and
 * copies every entry into the JVM system properties.
 */
package com.welvolin.continuity.common.company;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Loads the company and system properties into the system properties
 * 
 */
public class CompanyDetailsLoader {
    
    public static void load() {
        
        try {
            Properties properties = new Properties();
            try (InputStream in = CompanyDetailsLoader.class.getClassLoader().getResourceAsStream("company.properties")) {
                properties.load(in);
            }
            // Loaded second, so a key present in both files takes its value from this file.
            try (InputStream in = CompanyDetailsLoader.class.getClassLoader().getResourceAsStream("system.properties")) {
                properties.load(in);
            }
            
            Enumeration<Object> keys = properties.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                System.setProperty(key, (String) properties.get(key));
            }  
        } catch (Exception e) {
            // Any failure, including a missing file, surfaces as this unchecked exception.
            throw new RuntimeException("Failed to load company properties", e);
        }
    }

}

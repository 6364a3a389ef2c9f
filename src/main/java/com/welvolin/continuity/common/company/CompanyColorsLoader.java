/*
 * Parses properties whose values are r,g,b integer triples into a CompanyColors; load works on any
 * stream, and get caches one instance read from colors.properties on the class path.
 */
package com.welvolin.continuity.common.company;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CompanyColorsLoader
{
    private static final Logger log = Logger.getLogger(CompanyColorsLoader.class);

    /**
     * Matched against the whole value: spaces may lead the value or follow a comma, so "255,
     * 128,0" gives Color(255,128,0), while "255 ,128,0" or a trailing space fails and is only
     * logged.
     */
    private static final Pattern rgbPattern = Pattern.compile(" *([0-9]+), *([0-9]+), *([0-9]+)");
    /**
     * Filled by the first get call and returned by every later one; load neither reads nor sets
     * it.
     */
    private static CompanyColors companyColors = null;

    public static CompanyColors get() {
        if (companyColors == null) {
            try (InputStream in = CompanyColorsLoader.class.getClassLoader().getResourceAsStream("colors.properties")) {
                companyColors = load(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return companyColors;
    }

    public static CompanyColors load(InputStream in) throws IOException
    {
        Properties properties = new Properties();
        properties.load(in);
        Map<String, Color> colors = new Hashtable<String, Color>();
        for (Object key : properties.keySet()) {
            String rgb = (String) properties.get(key);
            Matcher matcher = rgbPattern.matcher(rgb);
            if (matcher.matches()) {
                // Color rejects a component above 255 with IllegalArgumentException, which aborts
                // the whole load rather than skipping that entry.
                Color color = new Color(Integer.parseInt(matcher.group(1)),
                        Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3)));
                colors.put((String) key, color);
            } else {
                log.warn(String.format("Invalid RGB format '%s' for color '%s'. It should be in format '%s' as integer values",
                        rgb, key, "r,g,b"));
            }
        }
        return new CompanyColors(colors);
    }
}

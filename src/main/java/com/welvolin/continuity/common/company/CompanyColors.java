/*
 * Looks up AWT colors by key in a map that CompanyColorsLoader supplies through the protected
 * constructor.
 */
package com.welvolin.continuity.common.company;

import java.awt.Color;
import java.util.Map;

/**
 * Holder for company colors
 * 
 */
public class CompanyColors {

    private final Map<String, Color> colors;
    
    protected CompanyColors(Map<String, Color> colors) {
        
        this.colors = colors;
    }
    
    /**
     * Returns null for a key absent from the file or skipped there for a bad RGB value.
     */
    public Color getColor(String key) {
        
        return colors.get(key);
    }

}

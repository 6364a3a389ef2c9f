/*
 * Holds the report color settings as the raw loaded Properties, with no parsing of the values.
 */
package com.welvolin.continuity.common.company;

import java.util.Properties;

/**
 * Holder for company colors for reporting
 * 
 */
public class ReportColors {

    private Properties colors;

    public ReportColors(Properties colors) {

        this.colors = colors;
    }

    public Properties getColors() {

        return colors;
    }

}

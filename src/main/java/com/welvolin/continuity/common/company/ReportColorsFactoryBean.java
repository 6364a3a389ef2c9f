/*
 * Spring factory bean that loads the configured resource into a Properties object and wraps it in
 * ReportColors; unlike CompanyColorsFactoryBean, it does not parse the values into colors.
 */
package com.welvolin.continuity.common.company;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.core.io.Resource;

/**
 * Spring factory bean for loading RGB colors for reports.
 * 
 */
public class ReportColorsFactoryBean implements FactoryBean {
    private static final Logger log = Logger.getLogger(ReportColorsFactoryBean.class);

    private final Resource reportColorsFile;

    public ReportColorsFactoryBean(Resource reportColorsFile) {

        this.reportColorsFile = reportColorsFile;
    }

    @Override
    public Object getObject() throws Exception {

        return load(reportColorsFile);
    }

    private ReportColors load(Resource reportColorsFile) throws IOException {

        Properties properties = new Properties();
        // Try-with-resources closes the stream, and an IOException from reading propagates out of
        // getObject.
        try (InputStream in = reportColorsFile.getInputStream()) {
            properties.load(in);
        }

        return new ReportColors(properties);
    }

    @Override
    public Class getObjectType() {
        return ReportColors.class;
    }

    /**
     * Spring caches the single ReportColors it creates, so the resource is read once per
     * container.
     */
    @Override
    public boolean isSingleton() {
        return true;
    }
}

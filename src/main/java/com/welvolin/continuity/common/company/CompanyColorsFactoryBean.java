/*
 * Spring factory bean that makes a CompanyColors by parsing the configured resource with
 * CompanyColorsLoader.load; isSingleton returns true, so Spring keeps the first result instead of
 * parsing again.
 */
package com.welvolin.continuity.common.company;

import java.io.InputStream;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.core.io.Resource;

public class CompanyColorsFactoryBean implements FactoryBean
{
    private static final Logger log = Logger.getLogger(CompanyColorsFactoryBean.class);

    private final Resource companyColorsFile;

    public CompanyColorsFactoryBean(Resource companyColorsFile) {

        this.companyColorsFile = companyColorsFile;
    }

    @Override
    public Object getObject() throws Exception
    {
        // Try-with-resources closes the stream whether parsing succeeds or throws, and IO errors
        // propagate to Spring.
        try (InputStream in = companyColorsFile.getInputStream())
        {
            return CompanyColorsLoader.load(in);
        }
    }

    @Override
    public Class getObjectType()
    {
        return CompanyColors.class;
    }

    @Override
    public boolean isSingleton()
    {
        return true;
    }
}

package com.welvolin.continuity.common.util.spring.config;

import com.welvolin.continuity.common.util.FileUtil;

import org.springframework.util.Assert;

/**
 * The <code>ClientContinuityPropertyPlaceholderConfigurer</code> extends the {@link ContinuityPropertyPlaceholderConfigurer} to use the
 * client application's data directory on the local file system as the default root directory.
 */
public class ClientContinuityPropertyPlaceholderConfigurer extends ContinuityPropertyPlaceholderConfigurer {

    private final String productSuite;
    private final String applicationName;

    /**
     * Creates the configurer for the given product suite and application.
     *
     * @param productSuite Name of the product suite.
     * @param applicationName Name of the application.
     */
    public ClientContinuityPropertyPlaceholderConfigurer(String productSuite, String applicationName) {
        Assert.notNull(productSuite, "The product suite name must be specified");
        Assert.notNull(applicationName, "The application name must be specified");
        this.productSuite = productSuite;
        this.applicationName = applicationName;
    }

    /**
     * Returns the product suite name.
     * 
     * @return The product suite name.
     */
    public String getProductSuite() {
        return this.productSuite;
    }

    /**
     * Returns the application name.
     * 
     * @return The application name.
     */
    public String getApplicationName() {
        return this.applicationName;
    }

    /**
     * Returns the default root directory specific to this client application.
     *
     * @return The default root directory specific to this client application.
     */
    @Override
    protected String getDefaultRootDirectory() {
        return FileUtil.getApplicationDataDirectoryAsString(getProductSuite(), getApplicationName());
    }
}

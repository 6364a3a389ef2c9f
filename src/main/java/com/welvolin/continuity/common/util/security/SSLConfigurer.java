package com.welvolin.continuity.common.util.security;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

/**
 * Configures the SSL settings
 */
public class SSLConfigurer implements InitializingBean {

    private static final Log LOG = LogFactory.getLog(SSLConfigurer.class);

    private Resource trustStoreLocation;
    private String trustStorePassword;
    private Resource authLoginConfigLocation;

    /**
     * Call to configure SSL settings in the system based on member fields.
     */
    public void afterPropertiesSet() throws Exception {
        File trustStoreFile = this.trustStoreLocation.getFile();
        if (!trustStoreFile.exists()) {
            LOG.warn(String.format("The trust store file '%s' does not exist and may result in errors in configuring SSL support.",
                    trustStoreFile));
        }
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getCanonicalPath());
        System.setProperty("javax.net.ssl.trustStorePassword", this.trustStorePassword);
        if (this.authLoginConfigLocation != null) {
            File authConfigFile = this.authLoginConfigLocation.getFile();
            if (!authConfigFile.exists()) {
                LOG.warn(String.format(
                                       "The authentication login configuration file '%s' does not exist and may result in errors in configuring security support.",
                                       authConfigFile));
            }
            System.setProperty("java.security.auth.login.config", authConfigFile.getCanonicalPath());
        }

        Security.addProvider(new Provider());
    }

    /**
     * Sets the file system location of the keystore/trust store file to use.
     * 
     * @param trustStoreLocation The trust store location.
     */
    public void setTrustStoreLocation(Resource trustStoreLocation) {
        Assert.notNull(trustStoreLocation, "The trust store location must be specified.");
        this.trustStoreLocation = trustStoreLocation;
    }

    /**
     * Sets the password to load the trust store from file system.
     * 
     * @param trustStorePassword The trust store password.
     */
    public void setTrustStorePassword(String trustStorePassword) {
        Assert.notNull(trustStorePassword, "The trust store password must be specified even if it is empty.");
        this.trustStorePassword = trustStorePassword;
    }

    /**
     * Sets the file system location of the security login configuration file.
     * 
     * @param authLoginConfigLocation The security login configuration file location.
     */
    public void setAuthLoginConfigLocation(Resource authLoginConfigLocation) {
        this.authLoginConfigLocation = authLoginConfigLocation;
    }
}

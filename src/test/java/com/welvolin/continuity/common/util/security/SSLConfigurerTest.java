/*
 * Checks that an SSL configurer built as a Spring bean publishes the trust store path, its
 * password and the login config path as JVM system properties, and that null trust store settings
 * are refused. The properties are cleared after each test because they are global to the JVM.
 */
package com.welvolin.continuity.common.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.Security;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;

public class SSLConfigurerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearProperties() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("java.security.auth.login.config");
    }

    @Test
    public void configuresTheTrustStoreAndLoginConfig() throws Exception {
        File trustStore = folder.newFile("truststore.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null gives an empty store, which is enough for a real file the configurer
        // can point at.
        keyStore.load(null, null);
        try (OutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, "changeit".toCharArray());
        }
        File loginConfig = folder.newFile("login.conf");

        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.registerBean(SSLConfigurer.class, bean -> bean.getPropertyValues()
                    .add("trustStoreLocation", new FileSystemResource(trustStore))
                    .add("trustStorePassword", "changeit")
                    .add("authLoginConfigLocation", new FileSystemResource(loginConfig)));
            // Refreshing runs the configurer, and the properties it sets stay in place after the
            // context closes.
            context.refresh();
        }

        // Canonical paths are compared, so the configurer is expected to publish the resources'
        // canonical file paths.
        assertEquals(trustStore.getCanonicalPath(), System.getProperty("javax.net.ssl.trustStore"));
        assertEquals("changeit", System.getProperty("javax.net.ssl.trustStorePassword"));
        assertEquals(loginConfig.getCanonicalPath(), System.getProperty("java.security.auth.login.config"));
        // After configuring, the JDK's own provider must still offer a TLS SSLContext.
        assertNotNull(Security.getProvider("SunJSSE").getService("SSLContext", "TLS"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aTrustStoreLocationIsRequired() {
        new SSLConfigurer().setTrustStoreLocation(null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aTrustStorePasswordIsRequired() {
        new SSLConfigurer().setTrustStorePassword(null);
    }
}

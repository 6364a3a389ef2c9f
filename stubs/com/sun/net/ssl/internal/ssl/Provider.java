/*
 * Stand-in: JDK 8's JSSE provider class, which Java 17 no longer has. Under the same provider
 * name it hands every service on to the SunJSSE provider that the JDK already installs.
 */
package com.sun.net.ssl.internal.ssl;

import java.security.Security;
import java.util.Set;

public final class Provider extends java.security.Provider {

    private final java.security.Provider sunJsse = Security.getProvider("SunJSSE");

    public Provider() {
        super("SunJSSE", System.getProperty("java.specification.version"), "Hands on to the JDK's SunJSSE provider");
    }

    @Override
    public Service getService(String type, String algorithm) {
        return sunJsse.getService(type, algorithm);
    }

    @Override
    public Set<Service> getServices() {
        return sunJsse.getServices();
    }
}

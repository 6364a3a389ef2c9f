/*
 * Lists the secure connection choices. Each has a display name looked up through ViewUtil when the
 * enum is initialized, so the first use of the enum also loads ViewUtil's Spring context and fixes
 * the names in the default locale of that moment.
 */
package com.welvolin.continuity.common.email;

import com.welvolin.continuity.common.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Secure connection options.
 */
public enum SecureConnectionOption {
    NONE(ViewUtil.getMessage("secureConnectionOption.none")),
    TLS(ViewUtil.getMessage("secureConnectionOption.tls")),
    SSL(ViewUtil.getMessage("secureConnectionOption.ssl"));

    private String name;
    private static List<SecureConnectionOption> secureConnectionOptions;
    
    public String getName() {
        return name;
    }

    /**
     * Built lazily in declaration order; every later call returns the same list instance.
     */
    public static List<SecureConnectionOption> getSecureConnectionOptions() {
        if (secureConnectionOptions == null) {
            secureConnectionOptions = new ArrayList<SecureConnectionOption>();
            secureConnectionOptions.add(NONE);
            secureConnectionOptions.add(TLS);
            secureConnectionOptions.add(SSL);
        }
        return secureConnectionOptions;
    }

    SecureConnectionOption(String name) {
        this.name = name;
    }
}

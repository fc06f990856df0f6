package com.pelvaro.cck.jsse.provider;

import com.pelvaro.cck.jsse.ssl.CitrixSSLContext;

import java.security.Provider;

/**
 * The kit's JSSE provider ("CitrixJSSE"): SSL contexts for the default protocols and for each TLS
 * version, created as {@link CitrixSSLContext} subclasses.
 */
public class CitrixJSSEProvider extends Provider {

    public static final String NAME = "CitrixJSSE";

    public CitrixJSSEProvider(String version) {
        super(NAME, version, "Crypto kit JSSE provider");
        put("SSLContext.Default", CitrixSSLContext.ProtoDefault.class.getName());
        put("SSLContext.TLS", CitrixSSLContext.ProtoDefault.class.getName());
        put("SSLContext.TLSv1", CitrixSSLContext.ProtoTLS10.class.getName());
        put("SSLContext.TLSv1.1", CitrixSSLContext.ProtoTLS11.class.getName());
        put("SSLContext.TLSv1.2", CitrixSSLContext.ProtoTLS12.class.getName());
        put("SSLContext.TLSv1.3", CitrixSSLContext.ProtoTLS13.class.getName());
    }
}

package com.pelvaro.cck.jsse.ssl;

import javax.net.ssl.SSLParameters;

/**
 * SSL parameters of the kit: its supported cipher suites and the default client protocols.
 */
public class CitrixSSLParameters extends SSLParameters {

    CitrixSSLParameters(String[] cipherSuites, String[] protocols) {
        super(cipherSuites, protocols);
    }

    /** The cipher suites of the kit and the protocols of {@link CCKConfig#getDefaultProtocols()}. */
    public static CitrixSSLParameters getDefault() {
        int mask = CCKConfig.getDefaultProtocols();
        java.util.ArrayList<String> protocols = new java.util.ArrayList<String>();
        for (int i = 0; i < CCKConfig.PROTOCOL_NAMES.length; i++) {
            if ((mask & CCKConfig.PROTOCOL_BITS[i]) != 0) {
                protocols.add(CCKConfig.PROTOCOL_NAMES[i]);
            }
        }
        return new CitrixSSLParameters(CCKConfig.CTX_SUPPORTED_CIPHERSUITES.clone(),
                protocols.toArray(new String[0]));
    }
}
